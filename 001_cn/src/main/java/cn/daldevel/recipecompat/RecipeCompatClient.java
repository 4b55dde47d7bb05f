/*
 * Holds the client-side state of one server session's recipe bridge and decides which server
 * packets to accept. A session begins in init or join: both bind the server scope, reset state
 * when the listener changes and choose a random nonce. request then sends a single control request
 * once the scope is active, the session is ready and the control channel can be sent on. Recipe,
 * catalog and animal-food payloads are kept only if they match the nonce on the current listener
 * and are not older than the held copy, and each accepted one calls JeiOptional.apply. acknowledge
 * reports received counts back, and tick retries requests and drives the native-recipe warning
 * gate.
 */
package cn.daldevel.recipecompat;

import cn.daldevel.compat.CompatGate;
import com.renroren.mcvaddon.ServerScope;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecipeCompatClient {
    public static final Logger LOG = LoggerFactory.getLogger("DaldeVelRecipeCompat");

    /**
     * null means not received in the current session; data is also read by the category station
     * lookups.
     */
    static RecipeCompatPayload data;
    static ItemCatalogPayload catalog;
    static AnimalFoodPayload animalFoods;
    /**
     * The listener this state belongs to. Packets, channel events and disconnects from any other
     * listener are ignored.
     */
    private static net.minecraft.client.multiplayer.ClientPacketListener connection;
    /**
     * Payloads must carry this value to be accepted; it is zero only while no session is bound.
     */
    private static long nonce;
    private static boolean ready;
    /**
     * Set once the request is sent, which blocks repeat requests. accepts also requires it, so
     * nothing is stored before a request goes out.
     */
    private static boolean requested;
    /**
     * Generation last acknowledged, with -1 meaning none. It is compared with data's generation to
     * decide whether the recipes count as verified.
     */
    private static int verifiedGeneration = -1;
    private static final RecipeVerificationGate warningGate = new RecipeVerificationGate();

    public static void onInitializeClient() {
        FabricRecipeBindings.initialize();
    }

    /**
     * The listener is compared by identity, so after a reconnect with a new listener object,
     * payloads aimed at the old one are rejected.
     */
    static boolean accepts(net.minecraft.client.multiplayer.ClientPacketListener listener, long packetNonce) {
        return listener != null && listener == connection && packetNonce == nonce && requested
                && ServerScope.active();
    }

    static void receive(AnimalFoodPayload packet,
                        net.minecraft.client.multiplayer.ClientPacketListener listener) {
        if (!accepts(listener, packet.nonce())) return;
        // Ignore packets from an older generation than the one already held.
        if (animalFoods != null && packet.generation() < animalFoods.generation()) return;
        animalFoods = packet;
        JeiOptional.apply();
    }

    static void receive(ItemCatalogPayload packet,
                        net.minecraft.client.multiplayer.ClientPacketListener listener) {
        if (!accepts(listener, packet.nonce())) return;
        // An equal generation still replaces the held value; only strictly older payloads are
        // dropped.
        if (catalog != null && packet.generation() < catalog.generation()) return;
        catalog = packet;
        JeiOptional.apply();
    }

    static void receive(RecipeCompatPayload packet,
                        net.minecraft.client.multiplayer.ClientPacketListener listener) {
        if (!accepts(listener, packet.nonce())) return;
        if (data != null && packet.generation() < data.generation()) return;
        data = packet;
        JeiOptional.apply();
    }

    /**
     * Unlike join, this always clears and takes a new nonce, even for the same listener. It leaves
     * ready false, so no request is sent yet.
     */
    static void init(net.minecraft.client.multiplayer.ClientPacketListener listener, String scope) {
        ServerScope.bind(listener, scope);
        clear();
        connection = listener;
        nonce = ThreadLocalRandom.current().nextLong();
    }

    static void join(net.minecraft.client.multiplayer.ClientPacketListener listener, String scope) {
        ServerScope.bind(listener, scope);
        // State is reset only for a different listener, so a join after init on the same listener
        // keeps the nonce chosen there.
        if (connection != listener) {
            clear();
            connection = listener;
            nonce = ThreadLocalRandom.current().nextLong();
        }
        ready = true;
        request();
    }

    static void disconnect(net.minecraft.client.multiplayer.ClientPacketListener listener) {
        ServerScope.clear(listener);
        if (listener == connection) clear();
    }

    /**
     * Maps a raw network connection back to the stored listener, so a low-level disconnect clears
     * the same state.
     */
    static void disconnectCurrent(Connection connection) {
        if (RecipeCompatClient.connection != null
                && RecipeCompatClient.connection.getConnection() == connection) {
            disconnect(RecipeCompatClient.connection);
        }
    }

    static void channelsRemoved(net.minecraft.client.multiplayer.ClientPacketListener listener,
                                Collection<Identifier> channels) {
        if (listener != connection) return;
        // Losing the control channel drops all three payloads and clears requested, so a fresh
        // request with the same nonce can go out if the channel returns. Losing only the
        // animal-food channel drops just that payload and reapplies JEI with the rest.
        if (channels.contains(RecipeCompatControl.TYPE.id())) {
            data = null;
            catalog = null;
            animalFoods = null;
            requested = false;
            JeiOptional.clear();
        } else if (channels.contains(AnimalFoodPayload.TYPE.id())) {
            animalFoods = null;
            JeiOptional.apply();
        }
    }

    static void channelAdded(net.minecraft.client.multiplayer.ClientPacketListener listener) {
        if (listener == connection) request();
    }

    static void tick() {
        // Polled every tick: if the control channel became unsendable after a request, the state
        // is torn down as though the channel had been removed.
        if (connection != null && requested && !CompatPackets.canSend(RecipeCompatControl.TYPE)) {
            channelsRemoved(connection, Set.of(RecipeCompatControl.TYPE.id()));
        }
        // Runs every tick but returns at once unless every request condition holds.
        request();
        warningGate.tick(
                Minecraft.getInstance().getConnection(),
                bridgeSupported(),
                hasVerifiedRecipes(),
                System.nanoTime());
    }

    private static void request() {
        // Sends at most once until requested is cleared again. The client's current connection
        // must also still be the stored listener.
        if (!ServerScope.active() || !ready || requested || connection == null
                || Minecraft.getInstance().getConnection() != connection
                || !CompatPackets.canSend(RecipeCompatControl.TYPE)) return;
        requested = true;
        CompatPackets.send(RecipeCompatControl.request(nonce));
    }

    static void acknowledge(RecipeCompatPayload packet) {
        // Only the payload currently held is acknowledged; one that has since been replaced is
        // ignored.
        if (packet != data || connection == null
                || Minecraft.getInstance().getConnection() != connection
                || !CompatPackets.canSend(RecipeCompatControl.TYPE)) {
            return;
        }
        CompatPackets.send(new RecipeCompatControl(
                (byte) 1,
                packet.nonce(),
                packet.generation(),
                packet.crafting().size(),
                packet.cooking().size(),
                packet.pots().size(),
                packet.cuts().size(),
                packet.servings().size()));
        // Logs only when the verified generation changes, so repeat acknowledgements of the same
        // generation stay quiet.
        if (verifiedGeneration != packet.generation()) {
            LOG.info("JEI server recipes verified through DaldeVel bridge; generation {}",
                    packet.generation());
        }
        verifiedGeneration = packet.generation();
    }

    private static boolean bridgeSupported() {
        return ServerScope.active() && ready && requested && connection != null
                && Minecraft.getInstance().getConnection() == connection
                && CompatPackets.canSend(RecipeCompatControl.TYPE);
    }

    /**
     * Recipes count as verified only when the current data's generation is the one last
     * acknowledged. A newer payload stays unverified until it is acknowledged in turn.
     */
    private static boolean hasVerifiedRecipes() {
        return bridgeSupported() && data != null
                && verifiedGeneration == data.generation();
    }

    /**
     * Passes the current bridge state and time to the gate along with the task, and returns the
     * gate's answer unchanged.
     */
    public static boolean deferNativeRecipeWarning(Runnable task) {
        return warningGate.defer(
                Minecraft.getInstance().getConnection(),
                bridgeSupported(),
                hasVerifiedRecipes(),
                System.nanoTime(),
                task);
    }

    static void invalidateVerifiedRecipes() {
        verifiedGeneration = -1;
    }

    private static void clear() {
        // Transfer handlers are reset only when the JEI bridge gate is on.
        if (CompatGate.jeiBridge()) DaldeVelTransferHandlers.reset();
        JeiOptional.clear();
        data = null;
        catalog = null;
        animalFoods = null;
        connection = null;
        ready = false;
        requested = false;
        // With requested also false, accepts rejects every payload until a new session binds and
        // requests again.
        nonce = 0;
        verifiedGeneration = -1;
        warningGate.clear();
    }
}
