/*
 * Network payload carrying server-sent animal food entries, each linking an item stack to a
 * minecraft animal with a breed or tame action, tagged with a nonce and generation. CODEC sends
 * encoding through write and decoding through read, and both run validate, so a payload that
 * breaks the rules fails with DecoderException on either side. The wire form is a version varint
 * of 1, then the nonce, generation and entry count, then each entry's food id, stack, animal id
 * and action byte.
 */
package cn.daldevel.recipecompat;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record AnimalFoodPayload(
        long nonce,
        int generation,
        List<Entry> entries
) implements CustomPacketPayload {
    /**
     * Byte limit for the whole buffer: write checks writerIndex after encoding, and read checks
     * readableBytes before parsing anything.
     */
    public static final int MAX_BYTES = 2_000_000;
    public static final int MAX_ENTRIES = 4_096;
    public static final byte BREED = 0;
    public static final byte TAME = 1;
    public static final Type<AnimalFoodPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("daldevel_recipe_compat", "animal_food_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AnimalFoodPayload> CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public record Entry(
            Identifier food,
            ItemStack stack,
            Identifier animal,
            byte action
    ) {
        /**
         * Built from the food namespace and path, the animal path and the action number. For
         * example, food minecraft:wheat, animal minecraft:cow and BREED give
         * daldevel_client_compat:animal_food/minecraft/wheat/cow/0. The animal namespace is left
         * out because validate admits only minecraft animals.
         */
        public Identifier recipeId() {
            return Identifier.fromNamespaceAndPath("daldevel_client_compat", "animal_food/" + food.getNamespace() + "/" + food.getPath() + "/" + animal.getPath() + "/" + action);
        }
    }

    public void validate() {
        require(generation >= 0 && entries.size() <= MAX_ENTRIES, "Animal food bounds");
        Set<Identifier> ids = new HashSet<>();
        for (Entry entry : entries) {
            require(entry.food() != null && entry.animal() != null && "minecraft".equals(entry.animal().getNamespace()), "Animal identity");
            // && binds tighter than ||, so parrots must use TAME and every other animal must use
            // BREED; any other action byte fails.
            require(entry.action() == BREED && !entry.animal().getPath().equals("parrot") || entry.action() == TAME && entry.animal().getPath().equals("parrot"), "Animal action");
            require(entry.stack() != null && !entry.stack().isEmpty() && entry.stack().getCount() == 1, "Animal food stack");
            // Set.add returns false on a repeat, so two entries with the same food, animal and
            // action are rejected.
            require(ids.add(entry.recipeId()), "Duplicate animal food");
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new DecoderException(message);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        validate();
        // Protocol version, which read rejects unless it is 1.
        buffer.writeVarInt(1);
        buffer.writeLong(nonce);
        buffer.writeVarInt(generation);
        buffer.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buffer.writeIdentifier(entry.food());
            ItemStack.STREAM_CODEC.encode(buffer, entry.stack());
            buffer.writeIdentifier(entry.animal());
            buffer.writeByte(entry.action());
        }
        // Checked after encoding; writerIndex counts from the buffer's start, so bytes already in
        // the buffer count toward the limit.
        require(buffer.writerIndex() <= MAX_BYTES, "Animal foods too large");
    }

    private static AnimalFoodPayload read(RegistryFriendlyByteBuf buffer) {
        require(buffer.readableBytes() <= MAX_BYTES && buffer.readVarInt() == 1, "Animal food protocol");
        long nonce = buffer.readLong();
        int generation = buffer.readVarInt();
        int count = buffer.readVarInt();
        // A negative count or one above MAX_ENTRIES is rejected before the list is sized from it.
        require(count >= 0 && count <= MAX_ENTRIES, "Animal food count");
        List<Entry> entries = new ArrayList<>(count);
        // Java evaluates constructor arguments left to right, which matches the wire order of
        // food, stack, animal, action.
        for (int index = 0; index < count; index++) entries.add(new Entry(buffer.readIdentifier(), ItemStack.STREAM_CODEC.decode(buffer), buffer.readIdentifier(), buffer.readByte()));
        // Leftover bytes mean the sender's layout does not match this one, so the packet is
        // refused.
        require(buffer.readableBytes() == 0, "Trailing animal food bytes");
        // List.copyOf gives an unmodifiable list and rejects null elements.
        AnimalFoodPayload payload = new AnimalFoodPayload(nonce, generation, List.copyOf(entries));
        payload.validate();
        return payload;
    }
}
