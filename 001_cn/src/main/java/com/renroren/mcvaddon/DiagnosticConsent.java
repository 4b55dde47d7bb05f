package com.renroren.mcvaddon;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** The player's consent to an expanded (scope 2) diagnostic that the server invited; asked in chat as a yes/no line. */
final class DiagnosticConsent {
    static final String COMMAND = "mcvdiag";
    private record Invite(URI base, String session, long expiresAt) {
    }

    private static Invite pending;
    private static Invite accepted;

    private DiagnosticConsent() {
    }

    static void invite(URI base, String session, long expiresAt) {
        if (base == null || session == null || !session.matches("[A-Za-z0-9_-]{16,128}")
                || expiresAt <= System.currentTimeMillis()) {
            return;
        }
        synchronized (DiagnosticConsent.class) {
            pending = new Invite(base, session, expiresAt);
            accepted = null;
        }
        show(Component.literal("服务器请求收集扩展诊断信息（硬件详情、全部Mod、运行状态、日志及服务器指定的游戏目录文件，令牌与密码会被隐去），是否同意？")
                        .withStyle(ChatFormatting.YELLOW),
                button("【同意】", true, ChatFormatting.GREEN).append(" ").append(button("【拒绝】", false, ChatFormatting.RED)),
                Component.literal("也可以输入 /" + COMMAND + " true 同意，输入 /" + COMMAND + " false 拒绝。"));
    }

    /** The player's answer to the pending invite; false when there is none left to answer. */
    static boolean answer(boolean yes) {
        synchronized (DiagnosticConsent.class) {
            Invite invite = pending;
            pending = null;
            if (invite == null || invite.expiresAt <= System.currentTimeMillis()) return false;
            accepted = yes ? invite : null;
        }
        show(Component.literal(yes ? "已同意本次扩展诊断。" : "已拒绝本次扩展诊断。"));
        return true;
    }

    /** Whether the player accepted this server's session before it expired; the consent is used up. */
    static synchronized boolean consume(URI base, String session) {
        Invite invite = accepted;
        if (invite == null || !invite.base.equals(base) || !invite.session.equals(session)) return false;
        accepted = null;
        return invite.expiresAt > System.currentTimeMillis();
    }

    static synchronized void reset() {
        pending = null;
        accepted = null;
    }

    private static MutableComponent button(String label, boolean yes, ChatFormatting color) {
        return Component.literal(label).withStyle(Style.EMPTY.withColor(color)
                .withClickEvent(new ClickEvent.RunCommand("/" + COMMAND + " " + yes))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(yes ? "同意扩展诊断" : "拒绝扩展诊断"))));
    }

    private static void show(Component... lines) {
        Minecraft game = Minecraft.getInstance();
        game.execute(() -> {
            if (game.player != null) {
                for (Component line : lines) game.gui.chatListener().handleSystemMessage(line, false);
            }
        });
    }
}
