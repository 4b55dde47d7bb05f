/*
 * Shows the countdown as a boss bar built on the client and fed to the overlay as add, update and
 * remove packets, with no server involved. show opens a fresh bar, and tick is called repeatedly
 * with the same deadline to refresh it. clear, or the countdown reaching zero, removes the bar.
 */
package cn.daldevel.line;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/** Client-only boss bar counting down the 120-second confirmation. */
final class ConfirmationBar {
    static final long DURATION = TimeUnit.MINUTES.toNanos(2);
    private BossHealthOverlay owner;
    private BossEvent event;
    private long displayedSeconds;

    static long secondsRemaining(long deadline, long now) {
        // Clamped to 0..DURATION, then rounded up to whole seconds: 1.2 s left shows 2, 0 shows 0,
        // and a deadline 130 s away shows 120.
        long remaining = Math.clamp(deadline - now, 0, DURATION);
        long second = TimeUnit.SECONDS.toNanos(1);
        return (remaining + second - 1) / second;
    }

    static float progress(long deadline, long now) {
        // Gives 0.0 at or after the deadline and 1.0 when two minutes or more remain.
        return (float) ((double) Math.clamp(deadline - now, 0, DURATION) / DURATION);
    }

    void show(BossHealthOverlay boss, long deadline, long now) {
        // Removes any bar already shown, so at most one exists at a time.
        clear();
        if (boss == null || secondsRemaining(deadline, now) == 0) return;
        owner = boss; displayedSeconds = secondsRemaining(deadline, now);
        // An anonymous subclass is used because BossEvent is abstract; the random UUID is the id
        // every later packet refers to.
        event = new BossEvent(UUID.randomUUID(), title(displayedSeconds),
                BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS) {};
        event.setProgress(progress(deadline, now));
        owner.update(ClientboundBossEventPacket.createAddPacket(event));
    }

    void tick(long deadline, long now) {
        if (event == null) return;
        long seconds = secondsRemaining(deadline, now);
        if (seconds == 0) {
            clear();
            return;
        }
        // Progress is updated every tick; the title only changes once per second.
        event.setProgress(progress(deadline, now));
        owner.update(ClientboundBossEventPacket.createUpdateProgressPacket(event));
        if (seconds != displayedSeconds) {
            displayedSeconds = seconds;
            event.setName(title(seconds));
            owner.update(ClientboundBossEventPacket.createUpdateNamePacket(event));
        }
    }

    void clear() {
        // The remove packet goes to the same overlay that received the add packet.
        if (event != null) owner.update(ClientboundBossEventPacket.createRemovePacket(event.getId()));
        event = null; owner = null; displayedSeconds = 0;
    }

    private static Component title(long seconds) {
        return Component.literal("请在" + seconds + "秒内做出选择。");
    }
}
