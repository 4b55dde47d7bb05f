package top.belvelin.zstd_compresser;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

// Traffic counts of the zstd handlers, turned into the HUD's lines.
public final class ZstdStatsData {
    private static final AtomicLong RAW_SENT = new AtomicLong();
    private static final AtomicLong WIRE_SENT = new AtomicLong();
    private static final AtomicLong RAW_RECEIVED = new AtomicLong();
    private static final AtomicLong WIRE_RECEIVED = new AtomicLong();
    private static long lastRawSent, lastWireSent, lastRawReceived, lastWireReceived;

    private ZstdStatsData() {
    }

    static void sent(int raw, int wire) {
        RAW_SENT.addAndGet(raw);
        WIRE_SENT.addAndGet(wire);
    }

    static void received(int raw, int wire) {
        RAW_RECEIVED.addAndGet(raw);
        WIRE_RECEIVED.addAndGet(wire);
    }

    /** The HUD text for the traffic since the last capture, lines separated by '|'; null when nothing moved. */
    public static synchronized String captureTabStats(int intervalSeconds) {
        long rawSent = RAW_SENT.get(), wireSent = WIRE_SENT.get();
        long rawReceived = RAW_RECEIVED.get(), wireReceived = WIRE_RECEIVED.get();
        long newRawSent = rawSent - lastRawSent, newWireSent = wireSent - lastWireSent;
        long newRawReceived = rawReceived - lastRawReceived, newWireReceived = wireReceived - lastWireReceived;
        lastRawSent = rawSent;
        lastWireSent = wireSent;
        lastRawReceived = rawReceived;
        lastWireReceived = wireReceived;
        if (newRawSent == 0 && newRawReceived == 0) return null;
        int seconds = Math.max(1, intervalSeconds);
        return "ZSTD ↑ " + rate(newWireSent, seconds) + " (raw " + rate(newRawSent, seconds) + ")"
                + "|ZSTD ↓ " + rate(newWireReceived, seconds) + " (raw " + rate(newRawReceived, seconds) + ")"
                + "|Ratio " + String.format(Locale.ROOT, "%.1f%%", 100.0 * (newWireSent + newWireReceived) / (newRawSent + newRawReceived));
    }

    private static String rate(long bytes, int seconds) {
        double perSecond = (double) bytes / seconds;
        return perSecond >= 1024 ? String.format(Locale.ROOT, "%.1f KiB/s", perSecond / 1024)
                : String.format(Locale.ROOT, "%.0f B/s", perSecond);
    }
}
