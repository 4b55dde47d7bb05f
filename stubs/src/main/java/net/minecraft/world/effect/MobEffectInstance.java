// Stand-in for Minecraft's MobEffectInstance: an effect (by id), its duration in ticks and amplifier.
package net.minecraft.world.effect;

import net.minecraft.resources.Identifier;

public record MobEffectInstance(String id, int duration, int amplifier) {
    public String getDescriptionId() {
        Identifier effect = Identifier.parse(id);
        return "effect." + effect.getNamespace() + "." + effect.getPath();
    }
}
