// Stand-in for Fabric API's ClientRecipeSynchronizedEvent: the server sent its recipes (the host fires the invoker).
package net.fabricmc.fabric.api.client.recipe.v1.sync;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.crafting.RecipeMap;

public interface ClientRecipeSynchronizedEvent {
    Event<ClientRecipeSynchronizedEvent> EVENT = new Event<>(list -> (client, recipes) -> list.forEach(l -> l.onRecipesSynchronized(client, recipes)));

    void onRecipesSynchronized(Minecraft client, RecipeMap recipes);
}
