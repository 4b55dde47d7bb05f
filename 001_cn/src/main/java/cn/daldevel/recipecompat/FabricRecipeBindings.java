/*
 * Connects the recipe-compat client to Fabric. It registers the payload types and routes received
 * payloads and connection and channel events to RecipeCompatClient. It refreshes JEI duplicate
 * state after recipe sync and ticks the client and transfer handlers each client tick. Nothing is
 * registered unless both CompatGate checks pass.
 */
package cn.daldevel.recipecompat;

import cn.daldevel.compat.CompatGate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

final class FabricRecipeBindings {
	private FabricRecipeBindings() {
	}

	static void initialize() {
		if (!CompatGate.fabricRuntime() || !CompatGate.jeiBridge())
			return;
		DaldeVelTransferHandlers.initialize();
		// Payload types are registered before their receivers, since Fabric refuses a global
		// receiver for a payload type it does not know.
		PayloadTypeRegistry.clientboundPlay().registerLarge(RecipeCompatPayload.TYPE,
				RecipeCompatPayload.CODEC, RecipeCompatPayload.MAX_BYTES);
		PayloadTypeRegistry.serverboundPlay().register(RecipeCompatControl.TYPE,
				RecipeCompatControl.CODEC);
		PayloadTypeRegistry.clientboundPlay().registerLarge(ItemCatalogPayload.TYPE,
				ItemCatalogPayload.CODEC, ItemCatalogPayload.MAX_BYTES);
		PayloadTypeRegistry.clientboundPlay().registerLarge(AnimalFoodPayload.TYPE,
				AnimalFoodPayload.CODEC, AnimalFoodPayload.MAX_BYTES);
		ClientPlayNetworking.registerGlobalReceiver(RecipeCompatPayload.TYPE,
				(payload, context) -> RecipeCompatClient.receive(payload, context.client().getConnection()));
		ClientPlayNetworking.registerGlobalReceiver(ItemCatalogPayload.TYPE,
				(payload, context) -> RecipeCompatClient.receive(payload, context.client().getConnection()));
		ClientPlayNetworking.registerGlobalReceiver(AnimalFoodPayload.TYPE,
				(payload, context) -> RecipeCompatClient.receive(payload, context.client().getConnection()));
		// Each connection callback defers to the client thread with client.execute and passes the
		// server address, or null when the handler has no server data.
		ClientPlayConnectionEvents.INIT.register((handler, client) ->
				client.execute(() -> RecipeCompatClient.init(handler,
						handler.getServerData() == null ? null : handler.getServerData().ip)));
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
				client.execute(() -> RecipeCompatClient.join(handler,
						handler.getServerData() == null ? null : handler.getServerData().ip)));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
				client.execute(() -> RecipeCompatClient.disconnect(handler)));
		// Only a REGISTER batch containing the control channel triggers channelAdded; UNREGISTER
		// forwards the whole removed set for RecipeCompatClient to check.
		ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, channels) ->
				client.execute(() -> {
					if (channels.contains(RecipeCompatControl.TYPE.id()))
						RecipeCompatClient.channelAdded(handler);
				}));
		ServerboundPlayChannelEvents.UNREGISTER.register((handler, sender, client, channels) ->
				client.execute(() -> RecipeCompatClient.channelsRemoved(handler, channels)));
		// Refresh JEI duplicate state after recipes are synchronized.
		ClientRecipeSynchronizedEvent.EVENT.register((client, recipes) ->
				client.execute(JeiOptional::refreshDuplicates));
		// Runs at the end of every client tick, RecipeCompatClient first and then the transfer
		// handlers.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			RecipeCompatClient.tick();
			DaldeVelTransferHandlers.tick();
		});
	}
}
