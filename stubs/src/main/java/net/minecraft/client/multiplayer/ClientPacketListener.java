// Stand-in for Minecraft's ClientPacketListener: the play-phase listener of the current connection.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    /** The mods' client commands, registered anew for each connection as Fabric does when the server's commands arrive. */
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, ServerData serverData) {
        super(minecraft, connection, serverData);
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, new CommandBuildContext() { });
    }

    /** A typed command (without the slash): a client command that knows it runs it (as Fabric does), else it goes to the server. */
    public void sendCommand(String command) {
        try {
            clientCommands.execute(command, () -> minecraft);
            return;
        } catch (CommandSyntaxException failed) {
            if (!failed.isUnknown()) {
                minecraft.gui.getChat().addMessage(Component.literal(failed.getMessage()).withStyle(ChatFormatting.RED));
                return;
            }
        } catch (RuntimeException failed) {
            minecraft.gui.getChat().addMessage(Component.literal("Command failed: " + failed).withStyle(ChatFormatting.RED));
            return;
        }
        connection.send(new ServerboundChatCommandPacket(command));
    }

    /** A command from a click on chat text or a sign (the game asks first for some); here it is sent at once. */
    public void sendUnattendedCommand(String command, Screen screen) {
        sendCommand(command.startsWith("/") ? command.substring(1) : command);
    }

    public void sendChat(String message) {
        // The message goes out unsigned here, unlike the game, which signs chat when the player
        // has a profile key.
        connection.send(new ServerboundChatPacket(message));
    }
}
