/*
 * Defines the control packet on the recipe-compat channel. Action 0 is a request carrying only the
 * session nonce, and action 1 is the acknowledgement built by RecipeCompatClient, carrying a
 * generation and five recipe counts. write and read must keep the same field order, led by
 * protocol number 5. read rejects any buffer that breaks that layout or exceeds the allowed
 * ranges.
 */
package cn.daldevel.recipecompat;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RecipeCompatControl(
        byte action,
        long nonce,
        int generation,
        int crafting,
        int cooking,
        int pots,
        int cuts,
        int servings
) implements CustomPacketPayload {
    public static final Type<RecipeCompatControl> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("daldevel_recipe_compat", "control_v5")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeCompatControl> CODEC = StreamCodec.ofMember(
            RecipeCompatControl::write,
            RecipeCompatControl::read
    );

    /**
     * Requests carry only the nonce; the generation and all counts are zero.
     */
    public static RecipeCompatControl request(long nonce) {
        return new RecipeCompatControl((byte) 0, nonce, 0, 0, 0, 0, 0, 0);
    }

    private static RecipeCompatControl read(RegistryFriendlyByteBuf buffer) {
        // Reject oversized packets and unknown protocol versions before decoding the fields.
        if (buffer.readableBytes() > 80 || buffer.readVarInt() != 5) {
            throw new DecoderException("Invalid control protocol");
        }

        // Fields are read in declaration order, matching the order write emits them.
        RecipeCompatControl packet = new RecipeCompatControl(
                buffer.readByte(),
                buffer.readLong(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );

        // Trailing bytes are rejected, so the data must end exactly after the eighth field. Counts
        // are bounded by the payload's limits, servings by 64, and action must be 0 or 1.
        if (buffer.readableBytes() != 0
                || packet.action < 0
                || packet.action > 1
                || packet.generation < 0
                || packet.crafting < 0
                || packet.crafting > RecipeCompatPayload.MAX_CRAFTING
                || packet.cooking < 0
                || packet.cooking > RecipeCompatPayload.MAX_RECIPES
                || packet.pots < 0
                || packet.pots > RecipeCompatPayload.MAX_RECIPES
                || packet.cuts < 0
                || packet.cuts > RecipeCompatPayload.MAX_RECIPES
                || packet.servings < 0
                || packet.servings > 64) {
            throw new DecoderException("Invalid control data");
        }
        return packet;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The version goes first because read checks it before decoding any other field.
        buffer.writeVarInt(5);
        buffer.writeByte(action);
        buffer.writeLong(nonce);
        buffer.writeVarInt(generation);
        buffer.writeVarInt(crafting);
        buffer.writeVarInt(cooking);
        buffer.writeVarInt(pots);
        buffer.writeVarInt(cuts);
        buffer.writeVarInt(servings);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
