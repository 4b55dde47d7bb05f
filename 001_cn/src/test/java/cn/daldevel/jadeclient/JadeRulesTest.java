package cn.daldevel.jadeclient;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;

/** The rules the Jade jobs rest on, called directly. */
class JadeRulesTest {
    /**
     * Decodes a hand-built body. Unlike JadeJobsTest.receive, it writes no version, so each body
     * starts with its own.
     */
    static <T> T decode(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<RegistryFriendlyByteBuf> body) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        body.accept(buf);
        return codec.decode(buf);
    }

    @Test
    void serverPayloadsOutsideTheProtocolAreRefused() {
        ItemStack wheat = new ItemStack(Items.WHEAT);
        // Protocol version 2 is refused.
        assertThrows(DecoderException.class, () -> decode(FarmerMappingsPayload.CODEC, buf -> buf.writeVarInt(2)));
        assertThrows(DecoderException.class, () -> decode(FarmerMappingsPayload.CODEC, buf -> {
            buf.writeVarInt(1);
            // Two entries for the same state id 7.
            buf.writeVarInt(2);
            for (int i = 0; i < 2; i++) {
                buf.writeVarInt(7);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, wheat);
            }
        }), "a state mapped twice");
        assertThrows(DecoderException.class, () -> decode(FarmerTargetPayload.CODEC, buf -> {
            buf.writeVarInt(1);
            BlockPos.STREAM_CODEC.encode(buf, new BlockPos(1, 2, 3));
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, ItemStack.EMPTY);
        }), "an empty item");
        assertThrows(DecoderException.class, () -> decode(FarmerEntityTargetPayload.CODEC, buf -> {
            buf.writeVarInt(1);
            // Entity id 0 counts as no entity.
            buf.writeVarInt(0);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, wheat);
        }), "no entity id");
        assertThrows(DecoderException.class, () -> decode(FurnitureScenePayload.CODEC, buf -> {
            buf.writeVarInt(1);
            buf.writeUtf("minecraft:overworld");
            buf.writeVarInt(1);
            buf.writeVarInt(5);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, wheat);
            buf.writeVarInt(1);
            // x spans 0..17, which is wider than 16.
            for (double v : new double[] {0, 0, 0, 17, 1, 1}) buf.writeDouble(v);
        }), "a box wider than 16");
        // A NaN and a min above its max both fail the bounds check.
        assertFalse(FurnitureScenePayload.validBounds(new double[] {0, 0, 0, Double.NaN, 1, 1}));
        assertFalse(FurnitureScenePayload.validBounds(new double[] {1, 0, 0, 0, 1, 1}));
    }

    @Test
    void semanticItemJsonIsWhitelisted() {
        // This passes: a whitelisted id, count 1 and only custom_name. Each check below changes
        // one of these, and decode returns null instead of throwing.
        String ok = "{\"id\":\"minecraft:wheat\",\"count\":1,\"components\":{\"minecraft:custom_name\":\"麦\"}}";
        assertEquals("麦", SemanticDisplayItems.decode(ok, RegistryAccess.EMPTY).getHoverName().getString());
        assertNull(SemanticDisplayItems.decode(ok.replace("minecraft:wheat", "farmersdelight:rice"), RegistryAccess.EMPTY));
        assertNull(SemanticDisplayItems.decode(ok.replace("\"count\":1", "\"count\":2"), RegistryAccess.EMPTY));
        assertNull(SemanticDisplayItems.decode(ok.replace("minecraft:custom_name", "minecraft:lore"), RegistryAccess.EMPTY));
        // Deeply nested arrays are refused.
        assertNull(SemanticDisplayItems.decode("{\"id\":\"minecraft:wheat\",\"x\":" + "[".repeat(40) + "]".repeat(40) + "}", RegistryAccess.EMPTY));
        // Truncated JSON is refused.
        assertNull(SemanticDisplayItems.decode("{\"id\":\"minecraft:wheat\",\"count\":1", RegistryAccess.EMPTY));
    }

    @Test
    void queriesAreThrottledAndOlderRepliesLose() {
        Object connection = new Object(), level = new Object();
        BlockPos pos = new BlockPos(1, 64, 1);
        // The times read as nanoseconds, so t + 200_000_000L is 200 ms after the first ask.
        long t = 1_000_000_000L;
        assertTrue(JadeTargetRequests.due(connection, level, pos, t));
        // The same position asked again within 200 ms is throttled.
        assertFalse(JadeTargetRequests.due(connection, level, pos, t + 200_000_000L));
        // Another position is asked at once.
        assertTrue(JadeTargetRequests.due(connection, level, new BlockPos(2, 64, 1), t + 100_000_000L));
        // pos was asked 150 ms ago, so this is still too soon.
        assertFalse(JadeTargetRequests.due(connection, level, pos, t + 150_000_000L));
        assertTrue(JadeTargetRequests.due(new Object(), level, new BlockPos(2, 64, 1), t + 150_000_000L), "a new connection asks at once");

        // Per position, a reply whose sequence is below the last accepted one loses, and higher
        // ones win.
        assertTrue(SemanticJadeClient.acceptOrder(pos, 500L));
        assertFalse(SemanticJadeClient.acceptOrder(pos, 400L), "a reply to an older query");
        assertTrue(SemanticJadeClient.acceptOrder(pos, 600L));
    }

    @Test
    void positionTargetsHoldOnlyForTheirBlockState() {
        BlockPos pos = new BlockPos(0, 64, 0);
        ItemStack mapped = new ItemStack(Items.WHEAT), target = new ItemStack(Items.BOWL);
        // State id 5 maps to wheat everywhere. One position also holds a bowl target taken while
        // its state was 5.
        JadeState.replaceMappings(java.util.Map.of(5, mapped));
        JadeState.rememberTarget(pos, target, 5);
        assertSame(target, JadeState.mapped(pos, 5));
        assertSame(mapped, JadeState.mapped(new BlockPos(1, 64, 0), 5));
        // Asked with state 6, the position's target is dropped. There is no mapping for 6, so the
        // result is null.
        assertNull(JadeState.mapped(pos, 6), "the block changed since");
        assertSame(mapped, JadeState.mapped(pos, 5), "the stale target is gone");
    }

    @Test
    void cropAndCompostLines() {
        var carrots = Blocks.CARROTS.defaultBlockState();
        // Carrots fold 8 ages into 4 stages: age 5 is stage 3, and age 7 is stage 4 and mature.
        // Wheat counts 8 stages, where age 3 is stage 4.
        assertEquals(new CropDetails.Growth(3, 4, false), CropDetails.read(CropDetails.vanilla(carrots.setValue(CropBlock.AGE, 5))));
        assertEquals(new CropDetails.Growth(4, 4, true), CropDetails.read(CropDetails.vanilla(carrots.setValue(CropBlock.AGE, 7))));
        assertEquals(new CropDetails.Growth(4, 8, false), CropDetails.read(CropDetails.vanilla(Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 3))));

        var composter = Blocks.COMPOSTER.defaultBlockState();
        ItemStack plain = new ItemStack(Items.WHEAT);
        // Level 8 reads as ready to collect and level 7 as composting, not 7/7. Lower levels show
        // progress, as in JadeJobsTest.
        assertEquals("骨粉可收取", BlockStatusDetails.compost(composter.setValue(ComposterBlock.LEVEL, 8), plain).getString());
        assertEquals("堆肥中", BlockStatusDetails.compost(composter.setValue(ComposterBlock.LEVEL, 7), plain).getString());
        ItemStack custom = plain.copy();
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("craftengine:id", "farmersdelight:organic_compost");
        custom.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // A composter state shown with a custom server item gets no compost line.
        assertNull(BlockStatusDetails.compost(composter, custom), "a server block shown as a composter");
    }

    @Test
    void jarIdsNameTheirContents() {
        // The bare jar id means empty, with count 0.
        assertEquals(new JarContents.Contents("empty", 0), JarContents.parse("supplementaries:jar"));
        assertEquals(new JarContents.Contents("dragon_breath", 12), JarContents.parse("supplementaries:jar_dragon_breath_12"));
        // Contents named by several words keep their underscores.
        assertEquals(new JarContents.Contents("powder_snow", 3), JarContents.parse("supplementaries:jar_powder_snow_3"));
        assertNull(JarContents.parse("supplementaries:jar_powder_snow_4"), "powder snow comes in thirds");
        // A count of zero, unknown contents and a non-numeric count are all refused.
        assertNull(JarContents.parse("supplementaries:jar_water_0"));
        assertNull(JarContents.parse("supplementaries:jar_slime_2"));
        assertNull(JarContents.parse("supplementaries:jar_water_x"));
    }
}
