package cn.daldevel.jadeclient;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import snownee.jade.impl.WailaClientRegistration;
import snownee.jade.network.RequestBlockPacket;

/** Jobs 8-11 of issue 4: the Jade plug-in as the start loads it, on an own server, looked at through Jade. */
class JadeJobsTest {
    /**
     * Dimension every query is expected to carry and that the replies and scenes in these tests
     * name.
     */
    static final String DIM = "minecraft:overworld";
    /**
     * A plain block whose unmapped Jade lines are its item name and "minecraft"; the tests attach
     * server items to its state or to its position.
     */
    static final BlockState NOTE_BLOCK = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("note_block")).defaultBlockState();
    static Minecraft client;

    /**
     * One booted client serves the whole class; each test then joins a fresh connection.
     */
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        client = Main.boot(gameDir);
    }

    /**
     * Every test starts on a server the mod treats as its own, at a fixed spot, with the
     * sent-packet log empty. The tooltip test shows the jobs stop on other servers.
     */
    @BeforeEach
    void join() {
        client.joinServer(new ServerData("DaldeVel", "play.line-host.example"));
        client.player.setPos(0.5, 64, 0.5);
        Minecraft.SENT.clear();
    }

    /**
     * A display item as the server sends it: paper renamed to name, with craftengine:id in its
     * custom data plus whatever data adds.
     */
    static ItemStack item(String name, String craftEngineId, Consumer<CompoundTag> data) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("paper")));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        CompoundTag tag = new CompoundTag();
        tag.putString("craftengine:id", craftEngineId);
        data.accept(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * The same item as JSON for the semantic payloads. name and craftEngineId go in unescaped, so
     * they must hold no quote or backslash.
     */
    static String json(String name, String craftEngineId) {
        return "{\"id\":\"minecraft:paper\",\"count\":1,\"components\":{\"minecraft:custom_name\":\"" + name
                + "\",\"minecraft:custom_data\":{\"craftengine:id\":\"" + craftEngineId + "\"}}}";
    }

    /** The server sends a payload as bytes on its channel. */
    static void receive(String path, Consumer<RegistryFriendlyByteBuf> body) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        // Every channel payload starts with protocol version 1; JadeRulesTest shows that 2 is
        // refused.
        buf.writeVarInt(1);
        body.accept(buf);
        // true means a handler for the channel took the bytes.
        assertTrue(ClientPlayNetworking.receive(Identifier.fromNamespaceAndPath("daldevel_jade_compat", path), buf));
        // Runs what the handler scheduled on the client, so the next look already sees it.
        client.runTasks();
    }

    static BlockPos place(int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        // Flag 3 is Block.UPDATE_ALL: neighbours are notified and the change goes to clients.
        client.level.setBlock(pos, state, 3);
        return pos;
    }

    static List<String> lookAt(double x, double y, double z) {
        client.player.lookAt(new Vec3(x, y, z));
        // Jade's lines, top line first, for whatever the player's ray now hits.
        return WailaClientRegistration.INSTANCE.show(client);
    }

    static List<String> lookAt(BlockPos pos) {
        // Aims at the block's centre, so the ray lands on that block and on no neighbour.
        return lookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    static String name(BlockState state) {
        // The name Jade shows first when no server item applies.
        return state.getBlock().asItem().getDefaultInstance().getHoverName().getString();
    }

    @Test
    void blockStateMappingsPositionAndEntityTargetsShowTheServersItem() {
        // Around the player at (0.5, 64, 0.5) this sets up a state to map, a position target, a
        // composter at level 3 and an entity target.
        BlockPos crop = place(3, 65, 0, NOTE_BLOCK);
        BlockState other = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("mushroom_stem")).defaultBlockState();
        BlockPos board = place(0, 65, 3, other);
        BlockPos composter = place(-3, 65, 0, Blocks.COMPOSTER.defaultBlockState().setValue(ComposterBlock.LEVEL, 3));
        Entity crate = new Entity();
        crate.setPos(0.5, 64, -2.5);
        client.level.addEntity(crate);
        // Before any payload, the note block shows its own vanilla lines.
        assertEquals(List.of(name(NOTE_BLOCK), "minecraft"), lookAt(crop));

        // daldevel:jade_crop carries the growth as version, stage and stages; stage 2 of 4 renders
        // as 2/4.
        ItemStack tomato = item("番茄", "farmersdelight:tomatoes", tag -> {
            CompoundTag growth = new CompoundTag();
            growth.putInt("version", 1);
            growth.putInt("stage", 2);
            growth.putInt("stages", 4);
            tag.put("daldevel:jade_crop", growth);
        });
        receive("mappings", buf -> {
            // The entry count, then a block-state id and an item for each entry.
            buf.writeVarInt(1);
            buf.writeVarInt(Block.getId(NOTE_BLOCK));
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, tomato);
        });
        receive("target", buf -> {
            // A position target: the block position, then the item shown there.
            BlockPos.STREAM_CODEC.encode(buf, board);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item("砧板", "farmersdelight:cutting_board", tag -> {}));
        });
        receive("entity_target", buf -> {
            // An entity target: the network entity id, then the item.
            buf.writeVarInt(crate.getId());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item("胡萝卜箱", "cratedelight:carrot_crate", tag -> {}));
        });

        assertEquals(List.of("番茄", "Farmer's Delight", "生长阶段：2/4"), lookAt(crop));
        assertEquals(List.of("砧板", "Farmer's Delight"), lookAt(board));
        // Aimed 1 above the entity's feet at y 64, so the ray meets its body.
        assertEquals(List.of("胡萝卜箱", "Farmer's Delight"), lookAt(0.5, 65, -2.5));
        // The composter is at level 3 of its 7 filling steps.
        assertEquals("堆肥进度：3/7", lookAt(composter).getLast());
        BlockState bulb = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("copper_bulb")).defaultBlockState();
        // A state mapping for copper_bulb must not change what Jade shows there.
        receive("mappings", buf -> {
            buf.writeVarInt(1);
            buf.writeVarInt(Block.getId(bulb));
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, tomato);
        });
        assertEquals(name(bulb), lookAt(place(3, 65, 0, bulb)).getFirst(), "vanilla copper takes per-position targets only");

        // Leaving drops the mappings: after rejoining, the note block shows vanilla lines again
        // although its state was mapped.
        client.leaveServer();
        client.joinServer(new ServerData("DaldeVel", "play.line-host.example"));
        client.player.setPos(0.5, 64, 0.5);
        // Places the block again in the new connection's level.
        place(3, 65, 0, NOTE_BLOCK);
        assertEquals(List.of(name(NOTE_BLOCK), "minecraft"), lookAt(crop), "a new connection starts without the old mappings");
    }

    @Test
    void lookingAtABlockQueriesTheServerAndShowsItsReply() throws InterruptedException {
        BlockPos pos = place(3, 65, 0, NOTE_BLOCK);
        // With Jade's server flag set and no query_v1 channel advertised, a look sends Jade's own
        // RequestBlockPacket. The flag is reset right after.
        WailaClientRegistration.INSTANCE.serverConnected = true;
        lookAt(pos);
        WailaClientRegistration.INSTANCE.serverConnected = false;
        assertEquals(pos, ((RequestBlockPacket) Minecraft.SENT.getLast()).data().hit().getBlockPos(), "without query_v1, Jade's own request");
        // Waits out the query throttle, which JadeRulesTest still applies at 200 ms, so the next
        // look may ask again.
        Thread.sleep(300);
        Minecraft.SENT.clear();
        // Once the server advertises the request channel, the mod sends its own
        // SemanticTargetRequest in place of Jade's.
        ClientPlayNetworking.advertise(SemanticTargetRequest.TYPE.id());
        List<String> nativeLines = List.of(name(NOTE_BLOCK), "minecraft");
        // The first look shows vanilla lines because no reply has come yet.
        assertEquals(nativeLines, lookAt(pos));
        lookAt(pos);
        List<SemanticTargetRequest> sent = Minecraft.SENT.stream().filter(SemanticTargetRequest.class::isInstance).map(SemanticTargetRequest.class::cast).toList();
        assertEquals(1, sent.size(), "a second look at once is throttled");
        SemanticTargetRequest request = sent.getFirst();
        assertEquals(pos, request.position());
        assertEquals(DIM, request.dimension());

        // Two replies that match no request: one is for another position, one carries the next
        // request id.
        ClientPlayNetworking.receive(new SemanticTargetReply(request.requestId(), DIM, new BlockPos(4, 65, 0), json("Elsewhere", "farmersdelight:elsewhere")));
        ClientPlayNetworking.receive(new SemanticTargetReply(request.requestId() + 1, DIM, pos, json("Foreign", "farmersdelight:foreign")));
        assertEquals(nativeLines, lookAt(pos), "a reply for another position or request is ignored");
        Thread.sleep(300);
        lookAt(pos);
        request = (SemanticTargetRequest) Minecraft.SENT.getLast();
        // Of two replies to the same request, only the first is shown.
        ClientPlayNetworking.receive(new SemanticTargetReply(request.requestId(), DIM, pos, json("稻米袋", "farmersdelight:rice_bag")));
        ClientPlayNetworking.receive(new SemanticTargetReply(request.requestId(), DIM, pos, json("Stale", "farmersdelight:stale")));
        assertEquals(List.of("稻米袋", "Farmer's Delight"), lookAt(pos));

        // An entity target can also arrive as JSON without any request.
        Entity skillet = new Entity();
        skillet.setPos(0.5, 64, -2.5);
        client.level.addEntity(skillet);
        ClientPlayNetworking.receive(new SemanticEntityTarget(DIM, skillet.getId(), json("煎锅", "farmersdelight:skillet")));
        assertEquals(List.of("煎锅", "Farmer's Delight"), lookAt(0.5, 65, -2.5));
    }

    @Test
    void aRayThroughAFurnitureBoxShowsThatFurniture() {
        // These blocks at z -4 sit behind the box along the player's ray.
        place(0, 64, -4, NOTE_BLOCK);
        place(0, 65, -4, NOTE_BLOCK);
        Vec3 box = new Vec3(0.5, 65, -2.5);
        ItemStack jar = item("蜂蜜罐", "supplementaries:jar_honey_4", tag -> tag.putBoolean("daldevel:jade_furniture", true));
        receive("scene_v1", buf -> {
            // After the version, scene_v1 holds the dimension and the furniture count; each
            // furniture then has its id, item, box count and boxes.
            buf.writeUtf(DIM);
            buf.writeVarInt(1);
            buf.writeVarInt(41);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, jar);
            buf.writeVarInt(1);
            // One box given as minX, minY, minZ, maxX, maxY, maxZ: x 0..1, y 64.5..65.5, z -3..-2.
            // It holds the point aimed at.
            for (double v : new double[] {0, 64.5, -3, 1, 65.5, -2}) buf.writeDouble(v);
        });
        // jar_honey_4 in the id gives the contents line, honey times 4.
        assertEquals(List.of("蜂蜜罐", "Supplementaries", "内容物：蜂蜜 ×4"), lookAt(box.x, box.y, box.z));
        // At y 65.8 the ray passes over the box's top at 65.5 and reaches the note block.
        assertEquals(List.of(name(NOTE_BLOCK), "minecraft"), lookAt(0.5, 65.8, -3.5), "a ray past the box shows the block");

        // A JSON scene replaces the byte-encoded one. jade_books and jade_power become extra
        // lines, and 2.50 shows as 2.5.
        ClientPlayNetworking.receive(new SemanticScene(DIM, "[{\"id\":42,\"item\":{\"id\":\"minecraft:paper\",\"count\":1,\"components\":{"
                + "\"minecraft:custom_name\":\"书架\",\"minecraft:custom_data\":{\"craftengine:id\":\"daldevel_books:shelf\","
                + "\"daldevel:jade_furniture\":true,\"daldevel:jade_books\":3,\"daldevel:jade_power\":2.50}}},"
                + "\"bounds\":[[0,64.5,-3,1,65.5,-2]]}]"));
        assertEquals(List.of("书架", "Supplementaries", "书本：3", "附魔能量：2.5"), lookAt(box.x, box.y, box.z));
    }

    @Test
    void modNameInJadeAndJarContentsInTheItemTooltip() {
        BlockPos pos = place(3, 65, 0, NOTE_BLOCK);
        receive("mappings", buf -> {
            buf.writeVarInt(1);
            buf.writeVarInt(Block.getId(NOTE_BLOCK));
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item("玉米箱", "corn_delight:corn_crate", tag -> {}));
        });
        // The second line is the mod name for this craftengine id.
        assertEquals(List.of("玉米箱", "Corn Delight"), lookAt(pos));

        ItemStack jar = item("罐子", "supplementaries:jar_milk_2", tag -> {});
        // Jar contents also join the item tooltip: milk, 2.
        assertEquals(List.of("罐子", "内容物：牛奶 ×2"), tooltip(jar));
        // A count the jar parser refuses adds no line.
        assertEquals(List.of("罐子"), tooltip(item("罐子", "supplementaries:jar_milk_13", tag -> {})));

        // After joining a server that is not an own one, the tooltip line is gone.
        client.joinServer(new ServerData("Other", "mc.example.org"));
        assertEquals(List.of("罐子"), tooltip(jar), "only on an own server");
    }

    static List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, client.player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }
}
