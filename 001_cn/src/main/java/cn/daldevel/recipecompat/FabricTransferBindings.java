/*
 * Registers the recipe-transfer request (serverbound) and reply (clientbound) payload types and
 * hands each reply, with the connection and player, to DaldeVelTransferHandlers.receive; unlike
 * FabricRecipeBindings, no gate is checked.
 */
package cn.daldevel.recipecompat;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

final class FabricTransferBindings {
	private FabricTransferBindings() {
	}

	static void initialize() {
		PayloadTypeRegistry.serverboundPlay().register(
				RecipeTransferRequest.TYPE, RecipeTransferRequest.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				RecipeTransferReply.TYPE, RecipeTransferReply.CODEC);
		ClientPlayNetworking.registerGlobalReceiver(RecipeTransferReply.TYPE, (payload, context) ->
				DaldeVelTransferHandlers.receive(
						payload, context.client().getConnection(), context.player()));
	}
}
