// Stand-in for Minecraft's PotionContents: a potion (by id, e.g. minecraft:healing) and its custom effects, with the game's
// tooltip lines.
package net.minecraft.world.item.alchemy;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(String potion, @SerializedName("custom_effects") List<MobEffectInstance> customEffects) {
    private static final Gson GSON = new Gson();
    public static final Codec<PotionContents> CODEC = Codec.of(GSON::toJsonTree, json -> GSON.fromJson(json, PotionContents.class));

    public PotionContents {
        customEffects = customEffects == null ? List.of() : List.copyOf(customEffects);
    }

    /** The potion's name under a prefix, e.g. {@code item.minecraft.potion.effect.} + {@code healing}. */
    public Component getName(String prefix) {
        return Component.translatable(prefix + (potion == null ? "empty" : Identifier.parse(potion).getPath()));
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        // Only the custom effects here; the game's getAllEffects also yields the potion's own
        // effects.
        return customEffects;
    }

    /** One line per effect (name, level, duration scaled), or "no effects". */
    public static void addPotionTooltip(Iterable<MobEffectInstance> effects, Consumer<Component> lines, float durationScale, float ticksPerSecond) {
        boolean any = false;
        for (MobEffectInstance effect : effects) {
            any = true;
            int seconds = (int) (effect.duration() * durationScale / ticksPerSecond);
            lines.accept(Component.translatable(effect.getDescriptionId())
                    .append(effect.amplifier() > 0 ? " " + (effect.amplifier() + 1) : "")
                    .append(String.format(" (%d:%02d)", seconds / 60, seconds % 60)).withStyle(ChatFormatting.BLUE));
        }
        if (!any) lines.accept(Component.translatable("effect.none").withStyle(ChatFormatting.GRAY));
    }
}
