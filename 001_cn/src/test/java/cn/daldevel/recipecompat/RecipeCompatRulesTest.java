package cn.daldevel.recipecompat;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import org.junit.jupiter.api.Test;

/** The bridge's wire checks and timing rules, called directly. */
class RecipeCompatRulesTest {
    static Identifier id(String id) { return Identifier.parse(id); }

    static ItemStack item(String name) { return new ItemStack(BuiltInRegistries.ITEM.getValue(id(name))); }

    /**
     * Built on RegistryAccess.EMPTY, so the codecs are exercised without registry data. Netty
     * leaves the reader index at zero after writing, so the returned buffer can be decoded at
     * once.
     */
    static RegistryFriendlyByteBuf buffer(Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        writer.accept(buf);
        return buf;
    }

    /**
     * Nonce 7 and generation 1 are fixed here, and the round-trip assertion below checks them.
     */
    static RecipeCompatPayload payload(List<RecipeCompatPayload.Crafting> crafting, List<RecipeCompatPayload.Cooking> cooking) {
        return new RecipeCompatPayload(7L, 1, item("minecraft:cauldron"), item("minecraft:oak_planks"), item("minecraft:iron_ingot"),
                crafting, cooking, List.of(), List.of(), List.of());
    }

    /**
     * A valid shape has width times height slots, e.g. 3x1 with 3 slots. Every slot holds wheat
     * and the result is bread.
     */
    static RecipeCompatPayload.Crafting shaped(String id, int width, int height, int slots) {
        return new RecipeCompatPayload.Crafting(id(id), true, width, height,
                java.util.Collections.nCopies(slots, List.of(item("minecraft:wheat"))), item("minecraft:bread"));
    }

    @Test
    void recipePayloadRoundTripsAndRejectsBadShapesDuplicatesAndTrailingBytes() {
        var good = payload(List.of(shaped("minecraft:bread", 3, 1, 3)), List.of(new RecipeCompatPayload.Cooking((byte) 0, id("minecraft:baked_potato"),
                List.of(item("minecraft:potato")), item("minecraft:baked_potato"), 0.35f, 200)));
        var buf = buffer(b -> RecipeCompatPayload.CODEC.encode(b, good));
        var back = RecipeCompatPayload.CODEC.decode(buf);
        assertEquals(List.of(7L, 1, id("minecraft:bread"), id("minecraft:baked_potato")),
                List.of(back.nonce(), back.generation(), back.crafting().getFirst().id(), back.cooking().getFirst().id()));

        // A 2x2 shape needs four slots, so three slots must be refused.
        assertThrows(DecoderException.class, payload(List.of(shaped("minecraft:bread", 2, 2, 3)), List.of())::validate);
        // 4x1 with 4 slots matches its count yet is refused, so a width of 4 is out of range on
        // its own.
        assertThrows(DecoderException.class, payload(List.of(shaped("minecraft:bread", 4, 1, 4)), List.of())::validate);
        // A shapeless 0x0 entry whose only slot has no item choices must be refused.
        assertThrows(DecoderException.class, payload(List.of(new RecipeCompatPayload.Crafting(id("a:b"), false, 0, 0,
                List.of(List.of()), item("minecraft:bread"))), List.of())::validate);
        // Bread appears once as crafting and once as cooking. Ids must be unique across both
        // lists, not just within one.
        assertThrows(DecoderException.class, payload(List.of(shaped("minecraft:bread", 3, 1, 3)), List.of(new RecipeCompatPayload.Cooking((byte) 0,
                id("minecraft:bread"), List.of(item("minecraft:potato")), item("minecraft:baked_potato"), 0.35f, 200)))::validate);
        // Cooking kind 5 together with a NaN experience must be refused.
        assertThrows(DecoderException.class, payload(List.of(), List.of(new RecipeCompatPayload.Cooking((byte) 5, id("a:b"),
                List.of(item("minecraft:potato")), item("minecraft:baked_potato"), Float.NaN, 200)))::validate);

        // One extra zero byte after a valid payload makes decoding fail, so the whole buffer must
        // be consumed.
        var trailing = buffer(b -> { RecipeCompatPayload.CODEC.encode(b, good); b.writeByte(0); });
        assertThrows(DecoderException.class, () -> RecipeCompatPayload.CODEC.decode(trailing));
    }

    @Test
    void controlAndTransferPacketsRejectOutOfRangeFields() {
        var ack = new RecipeCompatControl((byte) 1, 7L, 2, 4096, 2048, 1, 1, 64);
        // An in-range ack has to survive an encode/decode round trip unchanged.
        assertEquals(ack, RecipeCompatControl.CODEC.decode(buffer(b -> RecipeCompatControl.CODEC.encode(b, ack))));
        assertThrows(DecoderException.class, () -> RecipeCompatControl.CODEC.decode(buffer(b -> RecipeCompatControl.CODEC.encode(b,
                new RecipeCompatControl((byte) 2, 7L, 0, 0, 0, 0, 0, 0)))));
        // 4097 is refused here while the ack above carries 4096 in the same field.
        assertThrows(DecoderException.class, () -> RecipeCompatControl.CODEC.decode(buffer(b -> RecipeCompatControl.CODEC.encode(b,
                new RecipeCompatControl((byte) 1, 7L, 0, 4097, 0, 0, 0, 0)))));
        // A run of 81 zero bytes must not decode as a control packet.
        assertThrows(DecoderException.class, () -> RecipeCompatControl.CODEC.decode(buffer(b -> b.writeZero(81))));

        // Slot 201 is refused. The reply check below accepts 200.
        assertThrows(DecoderException.class, () -> decode(RecipeTransferRequest.CODEC, new RecipeTransferRequest(7L, 1, 1, 3, 0, (byte) 0,
                id("minecraft:bread"), false, new int[]{201})));
        assertThrows(DecoderException.class, () -> decode(RecipeTransferRequest.CODEC, new RecipeTransferRequest(7L, 1, 0, 3, 0, (byte) 2,
                id("daldevel:menu"), false, new int[0])));
        assertThrows(DecoderException.class, () -> decode(RecipeTransferReply.CODEC, new RecipeTransferReply(7L, 1, 3, (byte) 2, true,
                new int[10], new int[0], "")));
        assertDoesNotThrow(() -> decode(RecipeTransferReply.CODEC, new RecipeTransferReply(7L, 1, 3, (byte) 2, true, new int[]{0, 200}, new int[0], "ok")));
    }

    /**
     * Encodes into a fresh buffer and decodes it again, so any range check on the way back in
     * applies.
     */
    static <T> T decode(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        return codec.decode(buffer(b -> codec.encode(b, value)));
    }

    @Test
    void catalogAndAnimalFoodRules() {
        ItemStack paper = item("minecraft:paper");
        // Two catalog entries with the same id are refused.
        assertThrows(DecoderException.class, new ItemCatalogPayload(1L, 0, List.of(new ItemCatalogPayload.Entry(id("a:b"), paper),
                new ItemCatalogPayload.Entry(id("a:b"), paper)), List.of())::validate);
        // A compost chance of 0 is refused.
        assertThrows(DecoderException.class, new ItemCatalogPayload(1L, 0, List.of(), List.of(new ItemCatalogPayload.Compost(id("a:b"), paper, 0f)))::validate);
        // Catalog entries must be single items; a count of 2 is refused.
        assertThrows(DecoderException.class, new ItemCatalogPayload(1L, 0, List.of(new ItemCatalogPayload.Entry(id("a:b"), new ItemStack(paper.getItem(), 2))), List.of())::validate);

        ItemStack seeds = item("minecraft:wheat_seeds");
        // One item may appear twice when the animal and use differ: taming a parrot and breeding a
        // chicken.
        assertDoesNotThrow(new AnimalFoodPayload(1L, 0, List.of(new AnimalFoodPayload.Entry(id("minecraft:wheat_seeds"), seeds, id("minecraft:parrot"), AnimalFoodPayload.TAME),
                new AnimalFoodPayload.Entry(id("minecraft:wheat_seeds"), seeds, id("minecraft:chicken"), AnimalFoodPayload.BREED)))::validate);
        // A parrot entry marked BREED is refused where TAME is accepted.
        assertThrows(DecoderException.class, new AnimalFoodPayload(1L, 0, List.of(new AnimalFoodPayload.Entry(id("minecraft:wheat_seeds"), seeds, id("minecraft:parrot"), AnimalFoodPayload.BREED)))::validate);
        assertThrows(DecoderException.class, new AnimalFoodPayload(1L, 0, List.of(new AnimalFoodPayload.Entry(id("minecraft:wheat"), seeds, id("minecraft:cow"), AnimalFoodPayload.TAME)))::validate);
        assertThrows(DecoderException.class, new AnimalFoodPayload(1L, 0, List.of(new AnimalFoodPayload.Entry(id("minecraft:wheat"), seeds, id("alexsmobs:moose"), AnimalFoodPayload.BREED)))::validate);
    }

    @Test
    void fuelTicksNeedTheCraftEngineIdAndABoundedNumber() {
        ItemStack bark = item("minecraft:stick");
        // The fuel hint in custom model data alone yields 0 until the stack also carries a
        // craftengine:id.
        bark.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of("daldevel:fuel_ticks=300"), List.of()));
        assertEquals(0, CatalogJeiSupport.fuelTicks(bark));
        CompoundTag tag = new CompoundTag();
        tag.putString("craftengine:id", "farmersdelight:tree_bark");
        bark.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        assertEquals(300, CatalogJeiSupport.fuelTicks(bark));
        // 200001 and 0 fall outside the accepted range and "ten" does not parse. Each must give 0,
        // never a partial value.
        for (String bad : List.of("daldevel:fuel_ticks=200001", "daldevel:fuel_ticks=0", "daldevel:fuel_ticks=ten")) {
            bark.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of(bad), List.of()));
            assertEquals(0, CatalogJeiSupport.fuelTicks(bark), bad);
        }
    }

    @Test
    void verificationGateWaitsTwentySecondsForTheBridge() {
        var gate = new RecipeVerificationGate();
        var runs = new AtomicInteger();
        Object connection = new Object();
        // A false result tells the caller to run the JEI check immediately instead of waiting.
        assertFalse(gate.defer(null, true, false, 0, runs::incrementAndGet), "no connection: JEI checks now");
        assertFalse(gate.defer(connection, false, false, 0, runs::incrementAndGet), "bridge unsupported: JEI checks now");
        assertTrue(gate.defer(connection, true, false, 0, runs::incrementAndGet));
        // One nanosecond short of the timeout, nothing has run yet.
        gate.tick(connection, true, false, RecipeVerificationGate.TIMEOUT_NANOS - 1);
        assertEquals(0, runs.get());
        gate.tick(connection, true, false, RecipeVerificationGate.TIMEOUT_NANOS);
        // A second tick past the timeout must not run the same deferred check again.
        gate.tick(connection, true, false, 2 * RecipeVerificationGate.TIMEOUT_NANOS);
        assertEquals(1, runs.get(), "the deferred check runs once after the timeout");

        assertTrue(gate.defer(connection, true, false, 0, runs::incrementAndGet));
        // A tick from a different connection drops the pending check, so the later tick past the
        // timeout runs nothing.
        gate.tick(new Object(), true, false, 1);
        gate.tick(connection, false, false, RecipeVerificationGate.TIMEOUT_NANOS * 2);
        assertEquals(1, runs.get(), "another connection drops the pending check");
        // Deferring an already verified bridge still returns true, but nothing is left to run.
        assertTrue(gate.defer(connection, true, true, 0, runs::incrementAndGet), "verified: the warning is dropped");
        gate.tick(connection, false, false, RecipeVerificationGate.TIMEOUT_NANOS * 2);
        assertEquals(1, runs.get());
    }

    @Test
    void diagnosticsAreRateLimitedAndBounded() {
        // The diagnostics limiter keeps static state, so it is reset before counting grants.
        CookingFocusDiagnostics.reset();
        assertTrue(CookingFocusDiagnostics.acquire(0));
        // One nanosecond under 3 seconds after the first grant is still refused.
        assertFalse(CookingFocusDiagnostics.acquire(2_999_999_999L));
        int granted = 1;
        // Tries every 3 seconds for about 1000 seconds, roughly 333 attempts. Only 31 more are
        // granted, giving the cap of 32.
        for (long now = 3_000_000_000L; now < 1_000_000_000_000L; now += 3_000_000_000L)
            if (CookingFocusDiagnostics.acquire(now)) granted++;
        assertEquals(32, granted);
    }
}
