package com.renroren.mcvaddon;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Watches the registered audio players: when one's output channel has failed (the sound device was lost or
 * reset), the player is asked to recover, as after a render stall.
 */
public final class AudioDeviceRecovery {
    /**
     * Weak keys let a player drop out once nothing else holds it. The synchronized map requires
     * its lock during iteration, so watch copies the set first.
     */
    private static final Set<Object> PLAYERS = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    private static volatile Thread watcher;

    private AudioDeviceRecovery() {}

    public static void register(Object audio) {
        PLAYERS.add(audio);
        // Double-checked on a volatile field so that only one watcher thread is ever started.
        if (watcher == null) {
            synchronized (AudioDeviceRecovery.class) {
                if (watcher == null) watcher = Thread.ofPlatform().daemon().name("mcv-audio-device").start(AudioDeviceRecovery::watch);
            }
        }
    }

    private static void watch() {
        while (true) {
            try {
                // Polls every 500 ms. An interrupt ends the thread.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return;
            }
            Object[] players;
            synchronized (PLAYERS) { players = PLAYERS.toArray(); }
            for (Object audio : players) {
                // A missing field reads as null, so a player without liveSink, or a sink without
                // pumpFailure, never counts as failed.
                if (failed(field(audio, "liveSink"))) ResumeAudio.recover(audio, 0L);
            }
        }
    }

    private static boolean failed(Object sink) {
        return sink != null && field(sink, "pumpFailure") != null;
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
