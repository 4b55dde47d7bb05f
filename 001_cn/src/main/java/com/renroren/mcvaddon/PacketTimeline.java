/*
 * Estimates how many seconds past a playback position are already buffered, and which
 * block-aligned file windows to fetch next, from a reader's packet arrays read by reflection.
 * index() caches each reader's video and audio arrays together with method handles for the packet
 * accessors. aheadSeconds() walks each track forward and takes the shorter span. windows() maps
 * packets up to a time limit onto windows. The binary searches assume packets are ordered by pts.
 */
package com.renroren.mcvaddon;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PacketTimeline {
    /**
     * Weak keys drop a reader's Index once the reader is unreachable elsewhere. Only successful
     * lookups are stored, so a reader that is not yet indexed is retried on later calls.
     */
    private static final Map<Object, Index> INDEXES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * offset is a window boundary and length is shortened at the file end. seconds is the pts of
     * the packet that set the entry, and near marks packets before the near cutoff.
     */
    public record Window(long offset, int length, double seconds, boolean near) {}
    private record Index(Object[] video, Object[] audio, Access access) {}
    private PacketTimeline() {}

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
    /**
     * Returns null when there is no reader, trackIndex is false, both arrays are empty, or any
     * reflective step or cast fails. One Access serves both arrays; it is built from the first
     * video packet, or else the first audio packet.
     */
    private static Index index(Object reader) {
        if (reader == null) return null;
        Index loaded = INDEXES.get(reader);
        if (loaded != null) return loaded;
        try {
            if (!(boolean) field(reader, "trackIndex")) return null;
            Object[] video = (Object[]) field(reader, "videoPackets");
            Object[] audio = (Object[]) field(reader, "audioPackets");
            Object sample = video.length > 0 ? video[0] :
                    audio.length > 0 ? audio[0] : null;
            if (sample == null) return null;
            Index value = new Index(video, audio, new Access(sample.getClass()));
            INDEXES.put(reader, value);
            return value;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
    /**
     * Lower bound: the first index whose pts is at or after micros, or packets.length if there is
     * none. A negative pts also sends the search left. Example: pts 0, 40000, 80000 with micros
     * 50000 gives 2.
     */
    private static int lower(Object[] packets, Access access, long micros) throws Throwable {
        int low = 0, high = packets.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            long value = access.pts(packets[middle]);
            if (value < 0 || value >= micros) high = middle;
            else low = middle + 1;
        }
        return low;
    }
    /**
     * True when the half-open span [start, end) lies inside ranges, which are sorted {start, end}
     * pairs. The search skips ranges that end at or before start; the walk then pushes start
     * through each range and fails at a gap. Example: [0,100) and [100,300) cover [50,250).
     */
    private static boolean covered(List<long[]> ranges, long start, long end) {
        int low = 0, high = ranges.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (ranges.get(middle)[1] <= start) low = middle + 1;
            else high = middle;
        }
        for (int index = low; index < ranges.size() && start < end; index++) {
            long[] range = ranges.get(index);
            if (range[0] > start) return false;
            start = Math.max(start, range[1]);
        }
        return start >= end;
    }
    /**
     * Seconds past position that this track covers without a break, capped at the absolute time
     * limit; NaN for an empty track. A packet must start within 50 ms of the frontier, or of
     * position for the first one. Unless contiguousClock is set, its bytes must also lie in
     * ranges. The walk stops at the first failure or once the frontier is 31 s ahead.
     */
    private static double ahead(
            Object[] packets,
            Access access,
            List<long[]> ranges,
            boolean contiguousClock,
            double position,
            double limit,
            boolean video
    ) throws Throwable {
        if (packets.length == 0) return Double.NaN;
        long from = Math.max(0, Math.round(position * 1_000_000.0));
        long frontier = from;
        // Stepping back one packet lets a packet that began before position but still spans it
        // count.
        int index = Math.max(0, lower(packets, access, from) - 1);
        boolean found = false;
        for (int item = index; item < packets.length; item++) {
            Object packet = packets[item];
            long start = access.pts(packet);
            if (start < 0) continue;
            long end = start + access.duration(packet);
            if (item + 1 < packets.length) {
                long next = access.pts(packets[item + 1]);
                if (next > start) {
                    // Video packets span up to the next packet; audio packets only when their own duration is empty.
                    if (video || end <= start) end = Math.max(end, next);
                }
            }
            if (end <= from) continue;
            if (!found && start > from + 50_000 || found && start > frontier + 50_000) break;
            long offset = access.offset(packet);
            if (!contiguousClock && !covered(ranges, offset, offset + access.length(packet))) break;
            found = true;
            frontier = Math.max(frontier, end);
            if (frontier >= Math.round((position + 31.0) * 1_000_000.0)) break;
        }
        // frontier starts at position, so a track with nothing usable yields 0. Example: position
        // 10 s and frontier 12.5 s give 2.5 with limit 60, but 1.0 with limit 11.
        return Math.max(0.0, Math.min(limit, frontier / 1_000_000.0) - position);
    }
    /**
     * Returns -1 when there is no index or an accessor threw. With one empty track it returns the
     * other track's value, otherwise the smaller value, which is the span both tracks cover.
     */
    public static double aheadSeconds(
            Object reader,
            List<long[]> ranges,
            boolean contiguousClock,
            double position,
            double limit
    ) {
        Index value = index(reader);
        if (value == null) return -1;
        try {
            double video = ahead(value.video, value.access, ranges, contiguousClock, position, limit, true);
            double audio = ahead(value.audio, value.access, ranges, contiguousClock, position, limit, false);
            if (Double.isNaN(video)) return Double.isNaN(audio) ? -1 : audio;
            if (Double.isNaN(audio)) return video;
            return Math.min(video, audio);
        } catch (Throwable ignored) {
            return -1;
        }
    }
    /**
     * near and limit arrive as absolute times. A block keeps its first Window unless a later
     * packet before near upgrades a non-near entry. Because video is appended first, its time is
     * kept for shared blocks unless audio upgrades them.
     */
    private static void append(
            Map<Long, Window> windows,
            Object[] packets,
            Access access,
            long fileSize,
            double position,
            double near,
            double limit,
            boolean seekKey
    ) throws Throwable {
        long from = Math.max(0, Math.round(position * 1_000_000));
        long to = Math.round(limit * 1_000_000);
        int index = Math.max(0, lower(packets, access, from) - 1);
        // Video scans restart at the nearest keyframe at or before the found packet, stopping at
        // index 0 either way.
        if (seekKey) while (index > 0 && !access.keyframe(packets[index])) index--;
        for (int item = index; item < packets.length; item++) {
            Object packet = packets[item];
            long time = access.pts(packet);
            if (time < 0) continue;
            if (time > to) break;
            long start = access.offset(packet);
            long end = Math.min(fileSize, start + access.length(packet));
            // Spans are clamped to the file end; negative, empty or past-end spans are skipped.
            if (start < 0 || end <= start || start >= fileSize) continue;
            // Rounds down to a window boundary and steps one window at a time. With window size W,
            // a packet at 5W+10 of length W marks windows 5W and 6W.
            for (long block = start / MediaGapReads.WINDOW_BYTES * MediaGapReads.WINDOW_BYTES;
                    block < end; block += MediaGapReads.WINDOW_BYTES) {
                boolean immediate = time / 1_000_000.0 < near;
                Window old = windows.get(block);
                if (old == null || immediate && !old.near) windows.put(block, new Window(
                        block, (int) Math.min(MediaGapReads.WINDOW_BYTES, fileSize - block),
                        time / 1_000_000.0, immediate));
            }
        }
    }
    /**
     * Returns an empty list when no index exists, fileSize is not positive, position is not
     * finite, or an accessor throws.
     */
    public static List<Window> windows(
            Object reader,
            long fileSize,
            double position,
            double near,
            double limit
    ) {
        Index value = index(reader);
        if (value == null || fileSize <= 0 || !Double.isFinite(position)) return List.of();
        try {
            Map<Long, Window> result = new HashMap<>();
            append(result, value.video, value.access, fileSize, position, position + near,
                    position + limit, true);
            append(result, value.audio, value.access, fileSize, position, position + near,
                    position + limit, false);
            java.util.ArrayList<Window> ordered = new java.util.ArrayList<>(result.values());
            // Near windows come first, then earlier pts, then lower offset.
            ordered.sort(Comparator.comparing(Window::near).reversed()
                    .thenComparingDouble(Window::seconds).thenComparingLong(Window::offset));
            return List.copyOf(ordered);
        } catch (Throwable ignored) {
            return List.of();
        }
    }
    /**
     * Accessor handles are adapted to take an Object receiver so invokeExact works on Object[]
     * elements. publicLookup reaches only publicly accessible classes and methods; otherwise
     * construction throws and index() returns null.
     */
    private static final class Access {
        private final java.lang.invoke.MethodHandle offset, length, pts, duration, keyframe;
        Access(Class<?> type) throws ReflectiveOperationException {
            var lookup = java.lang.invoke.MethodHandles.publicLookup();
            offset = lookup.unreflect(type.getMethod("offset"))
                    .asType(java.lang.invoke.MethodType.methodType(long.class, Object.class));
            length = lookup.unreflect(type.getMethod("length"))
                    .asType(java.lang.invoke.MethodType.methodType(int.class, Object.class));
            pts = lookup.unreflect(type.getMethod("ptsUs"))
                    .asType(java.lang.invoke.MethodType.methodType(long.class, Object.class));
            duration = lookup.unreflect(type.getMethod("durationUs"))
                    .asType(java.lang.invoke.MethodType.methodType(long.class, Object.class));
            keyframe = lookup.unreflect(type.getMethod("keyframe"))
                    .asType(java.lang.invoke.MethodType.methodType(boolean.class, Object.class));
        }
        long offset(Object packet) throws Throwable { return (long) offset.invokeExact(packet); }
        int length(Object packet) throws Throwable { return (int) length.invokeExact(packet); }
        long pts(Object packet) throws Throwable { return (long) pts.invokeExact(packet); }
        long duration(Object packet) throws Throwable { return (long) duration.invokeExact(packet); }
        boolean keyframe(Object packet) throws Throwable { return (boolean) keyframe.invokeExact(packet); }
    }
}
