/*
 * Decides how JEI labels the source of a recipe. Both methods first map the id through
 * DaldeVelJeiPlugin.serverRecipeId and treat the minecraft and craftorithm namespaces as excluded.
 * A non-excluded server id gets the fixed DALDEVEL label in blue italics; an excluded one gets the
 * mod name from JEI's helper.
 */
package cn.daldevel.recipecompat;

import com.renroren.mcvaddon.ServerScope;

import mezz.jei.api.helpers.IModIdHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class RecipeSourceNames {
	public static final String DALDEVEL = "E/C DaldeVel";

	private RecipeSourceNames() {
	}

	public static boolean excluded(String namespace) {
		return namespace.equals("minecraft") || namespace.equals("craftorithm");
	}

	public static boolean override(Identifier id) {
		// Returns false unless ServerScope is active, an id is given and RecipeCompatClient.data
		// is set. After that it is true when the server id is outside the excluded namespaces or
		// differs from the shown id.
		if (!ServerScope.active() || id == null || RecipeCompatClient.data == null) return false;
		var server = DaldeVelJeiPlugin.serverRecipeId(id);
		return !excluded(server.getNamespace()) || !server.equals(id);
	}

	public static Component source(IModIdHelper helper, Identifier id) {
		var server = DaldeVelJeiPlugin.serverRecipeId(id);
		if (!excluded(server.getNamespace())) {
			return Component.literal(DALDEVEL).withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC);
		}
		// Looks up helper methods by name: the Component-returning method first, then the String
		// one wrapped as a literal, and finally the bare namespace. This works whether the helper
		// class has either method or neither.
		try {
			return (Component) helper.getClass().getMethod("getFormattedModNameComponentForModId", String.class).invoke(helper, server.getNamespace());
		} catch (ReflectiveOperationException ignored) {
			try {
				return Component.literal(String.valueOf(helper.getClass().getMethod("getFormattedModNameForModId", String.class).invoke(helper, server.getNamespace())));
			} catch (ReflectiveOperationException ignoredAgain) {
				return Component.literal(server.getNamespace());
			}
		}
	}
}
