// Stand-in for Minecraft's MobEffectInstance: an effect (by id), its duration in ticks and amplifier.
package net.minecraft.world.effect;

import net.minecraft.resources.Identifier;

public record MobEffectInstance(Identifier effect, int duration, int amplifier) {
    public String getDescriptionId() { return "effect." + effect.getNamespace() + "." + effect.getPath(); }
}
