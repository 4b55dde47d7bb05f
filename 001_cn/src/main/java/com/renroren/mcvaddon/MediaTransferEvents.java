package com.renroren.mcvaddon;

import java.util.ArrayDeque;
import java.util.List;

/** A bounded record of the latest media transfer events, which consented diagnostics include. */
final class MediaTransferEvents {
    static final int MAX_EVENTS = 512;
    private static final ArrayDeque<Event> EVENTS = new ArrayDeque<>();
    private static long sequence;

    record Event(long sequence, long monotonicNs, String kind, long offset, long bytes, long value) {
    }

    private MediaTransferEvents() {
    }

    static synchronized void add(String kind, long offset, long bytes, long value) {
        if (EVENTS.size() >= MAX_EVENTS) EVENTS.removeFirst();
        EVENTS.addLast(new Event(sequence++, System.nanoTime(), kind, offset, bytes, value));
    }

    static synchronized List<Event> snapshot() {
        return List.copyOf(EVENTS);
    }
}
