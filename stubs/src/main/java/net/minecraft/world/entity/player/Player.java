// Stand-in for Minecraft's Player: messages to the player land in the chat.
package net.minecraft.world.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public double blockInteractionRange() { return 4.5D; }

    public double entityInteractionRange() { return 3.0D; }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        Minecraft.getInstance().gui.chatListener().handleSystemMessage(message, overlay);
    }
}
