/*
 * Wires the Jade compatibility layer into the Fabric client when CompatGate.fabricRuntime() is
 * true. Connection INIT and JOIN events both report the login to FabricJadeLifecycle, and
 * DISCONNECT reports the logout. Each payload type is registered with its codec, and a receiver
 * for it is added. Every receiver goes through accept, which ties the work to the connection and,
 * for most payloads, the world that were current when the payload arrived. The item tooltip hook
 * adds a jar-contents line, and the public static methods pass lookups straight through to
 * JadeState.
 */
package cn.daldevel.jadeclient;

import cn.daldevel.compat.CompatGate;
import com.renroren.mcvaddon.ServerScope;

import java.util.Map;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DaldeVelJadeClientCompat {
    public static final Logger LOGGER = LoggerFactory.getLogger("DaldeVelJadeClientCompat");

    public static void onInitializeClient() {
        // Nothing is registered when the gate is closed, so no payload type, receiver or tooltip
        // hook exists outside the Fabric runtime.
        if (!CompatGate.fabricRuntime()) return;
        // Both INIT and JOIN call login, with the server address or null when there is no server
        // data; FabricJadeLifecycle.login is handed both events.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> FabricJadeLifecycle.login(handler,
                handler.getServerData() == null ? null : handler.getServerData().ip));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> FabricJadeLifecycle.login(handler,
                handler.getServerData() == null ? null : handler.getServerData().ip));
        PayloadTypeRegistry.serverboundPlay().register(SemanticTargetRequest.TYPE, SemanticTargetRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SemanticTargetReply.TYPE, SemanticTargetReply.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SemanticEntityTarget.TYPE, SemanticEntityTarget.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SemanticScene.TYPE, SemanticScene.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SemanticTargetReply.TYPE,
                (payload, context) -> accept(context, () -> SemanticJadeClient.target(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SemanticEntityTarget.TYPE,
                (payload, context) -> accept(context, () -> SemanticJadeClient.entity(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SemanticScene.TYPE,
                (payload, context) -> accept(context, () -> SemanticJadeClient.scene(payload)));
        // The tooltip line is added only while ServerScope is active, and only for stacks that
        // JarContents recognises as a jar.
        ItemTooltipCallback.EVENT.register((stack, tooltipContext, flag, lines) -> {
            if (!ServerScope.active()) return;
            Component contents = JarContents.line(stack);
            if (contents != null) {
                // The line goes at index 1, just below the first tooltip line; Math.min makes an
                // empty list take it at index 0 instead of throwing.
                lines.add(Math.min(1, lines.size()), contents.copy()
                        .withStyle(ChatFormatting.GRAY));
            }
        });
        // The furniture scene payload is registered as a large payload capped at 262,144 bytes,
        // and the farmer mappings below are capped at 1,048,576 bytes.
        PayloadTypeRegistry.clientboundPlay().registerLarge(FurnitureScenePayload.TYPE,
                FurnitureScenePayload.CODEC, 262_144);
        ClientPlayNetworking.registerGlobalReceiver(FurnitureScenePayload.TYPE,
                (payload, context) -> accept(context, () -> FurnitureTargets.receive(payload)));
        PayloadTypeRegistry.clientboundPlay().registerLarge(FarmerMappingsPayload.TYPE,
                FarmerMappingsPayload.CODEC, 1_048_576);
        ClientPlayNetworking.registerGlobalReceiver(FarmerMappingsPayload.TYPE,
                (payload, context) -> accept(context, false, () -> {
                    JadeState.replaceMappings(payload.mappings());
                    LOGGER.info("Loaded {} CraftEngine Farmer-related block mappings for Jade",
                            payload.mappings().size());
                }));
        PayloadTypeRegistry.clientboundPlay().register(FarmerTargetPayload.TYPE,
                FarmerTargetPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(FarmerTargetPayload.TYPE,
                (payload, context) -> accept(context, () -> {
                    var level = context.client().level;
                    // The target is remembered only if its chunk is loaded, together with the
                    // block state id the client sees there right now, so later lookups can match
                    // that state.
                    if (level != null && level.isLoaded(payload.position())) {
                        int actual = Block.getId(level.getBlockState(payload.position()));
                        JadeState.rememberTarget(payload.position(), payload.itemStack(), actual);
                    }
                }));
        PayloadTypeRegistry.clientboundPlay().register(FarmerEntityTargetPayload.TYPE,
                FarmerEntityTargetPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(FarmerEntityTargetPayload.TYPE,
                (payload, context) -> accept(context, () -> {
                    var level = context.client().level;
                    // The entity item is kept only if the entity id exists in the current client
                    // level.
                    if (level != null && level.getEntity(payload.entityId()) != null) {
                        JadeState.rememberEntity(payload.entityId(), payload.itemStack());
                    }
                }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FabricJadeLifecycle.logout(handler));
    }

    /**
     * Default receiver path, with the world check turned on.
     */
    private static void accept(ClientPlayNetworking.Context context, Runnable apply) {
        accept(context, true, apply);
    }

    /**
     * The connection, level and lifecycle generation are read at receipt, and the work is queued
     * through client.execute. When it runs it is dropped if the client now holds another
     * connection or, when worldScoped is true, another level. Otherwise it goes to
     * FabricJadeLifecycle.apply with the generation read at receipt. Inside, JadeState is first
     * bound to the current level and then the payload's work runs.
     */
    private static void accept(ClientPlayNetworking.Context context, boolean worldScoped,
            Runnable apply) {
        var source = context.player().connection;
        var sourceWorld = context.client().level;
        long generation = FabricJadeLifecycle.generation(source);
        context.client().execute(() -> {
            if (context.client().getConnection() != source
                    || (worldScoped && context.client().level != sourceWorld)) return;
            FabricJadeLifecycle.apply(source, generation, () -> {
                JadeState.bindWorld(context.client().level);
                apply.run();
            });
        });
    }

    public static void replaceMappings(Map<Integer, ItemStack> values) {
        JadeState.replaceMappings(values);
    }

    public static void rememberTarget(BlockPos position, ItemStack stack, int actualStateId) {
        JadeState.rememberTarget(position, stack, actualStateId);
    }

    public static void rememberEntity(int entityId, ItemStack stack) {
        JadeState.rememberEntity(entityId, stack);
    }

    public static ItemStack mappedItem(int stateId) {
        return JadeState.mapped(stateId);
    }

    public static ItemStack mappedTargetItem(BlockPos position, int actualStateId) {
        return JadeState.target(position, actualStateId);
    }

    /**
     * A target remembered for this exact position and state id wins. Only if there is none does
     * the lookup fall back to the mapping keyed by state id alone.
     */
    public static ItemStack mappedItem(BlockPos position, int actualStateId) {
        ItemStack target = mappedTargetItem(position, actualStateId);
        return target != null ? target : mappedItem(actualStateId);
    }

    public static ItemStack mappedEntityItem(int entityId) {
        return JadeState.entity(entityId);
    }
}
