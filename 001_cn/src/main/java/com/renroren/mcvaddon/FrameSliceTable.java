/*
 * Decodes a gzip-compressed binary index of media slices, each with an id, byte offset, length,
 * microsecond timestamp and flags, plus an optional trailing list of per-track packets. It answers
 * lookups by id, by byte position and by timestamp. parse checks the header and every entry
 * against the declared file size, then builds several differently sorted arrays over the same
 * Slice objects: by id, by offset, video by timestamp, and all timestamped slices by timestamp.
 * The constructor splits track packets into video and audio lists, and every array is fixed after
 * construction. trackStats compares one track's packets with a list of cached byte ranges and
 * reports coverage, 48 timeline bins, source codes, and how far playback is buffered past the
 * playhead.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Parsed version 3 frame index with offset and timestamp lookup tables. */
public final class FrameSliceTable {
    /**
     * parse rejects the stream unless these are its first two ints.
     */
    public static final int MAGIC = 0x4D435646, VERSION = 3;
    /**
     * Kind values are compared against the low four bits of an entry's flags byte.
     */
    public static final byte VIDEO = 1, AUDIO = 2, OTHER = 3;

    /**
     * offset and length locate the slice's bytes in the media file; a negative ptsUs means the
     * timestamp is unknown.
     */
    public record Slice(int id, long offset, int length, long ptsUs, byte kind, boolean keyframe) {
        /**
         * Exclusive end: offset 100 with length 20 gives 120, so byte 120 falls outside this
         * slice.
         */
        long end() { return offset + length; }
        /**
         * Unknown (negative) timestamps report -1 rather than a negative second count.
         */
        double seconds() { return ptsUs < 0 ? -1 : ptsUs / 1_000_000.0; }
    }

    /** Lightweight packet view shared by video and audio. */
    public record Packet(long offset, int length, long ptsUs, long durationUs, byte kind, boolean keyframe) {}

    private final long fileSize, fileMtime;
    /**
     * byId is indexed by id, and byOffset is sorted by offset for binary search. videoByPts holds
     * only video slices with a known timestamp, and packetsByPts holds every slice with a known
     * timestamp, both sorted by timestamp then id.
     */
    private final Slice[] byId, byOffset, videoByPts, packetsByPts;
    private final Packet[] videoPackets, audioPackets;
    /**
     * True only when parse found the optional track section after the slice entries.
     */
    private final boolean trackIndex;

    private FrameSliceTable(long fileSize, long fileMtime, Slice[] byId, Slice[] byOffset, Slice[] videoByPts, Slice[] packetsByPts, Packet[] packets, boolean trackIndex) {
        this.fileSize = fileSize; this.fileMtime = fileMtime; this.byId = byId; this.byOffset = byOffset;
        this.videoByPts = videoByPts; this.packetsByPts = packetsByPts;
        this.trackIndex = trackIndex;
        // Unknown timestamps sort as Long.MAX_VALUE, so they collect at the end, which
        // videoOrdinal relies on. Stream sorting is stable, so equal timestamps keep file order.
        videoPackets = Arrays.stream(packets).filter(p -> p.kind == VIDEO).sorted(Comparator.comparingLong(p -> p.ptsUs < 0 ? Long.MAX_VALUE : p.ptsUs)).toArray(Packet[]::new);
        audioPackets = Arrays.stream(packets).filter(p -> p.kind == AUDIO).sorted(Comparator.comparingLong(p -> p.ptsUs < 0 ? Long.MAX_VALUE : p.ptsUs)).toArray(Packet[]::new);
    }

    public long fileSize() { return fileSize; }
    public int count() { return byId.length; }
    /**
     * Counts track packets of any timestamp when the track index exists, otherwise only video
     * slices with known timestamps.
     */
    public int videoCount() { return trackIndex ? videoPackets.length : videoByPts.length; }
    /**
     * Takes the latest timestamp plus a fixed second, so a last slice at 9,500,000 µs gives 10.5;
     * it returns 0 with no timestamped slices.
     */
    public double estimatedDurationSeconds() {
        if (packetsByPts.length == 0) return 0;
        Slice last = packetsByPts[packetsByPts.length - 1];
        return last.ptsUs() < 0 ? 0 : last.ptsUs() / 1_000_000.0 + 1.0;
    }
    public boolean hasTrackIndex() { return trackIndex; }

    /**
     * Returns null for ids outside the table; parse guarantees byId[id].id() equals id.
     */
    public Slice byId(int id) { return id >= 0 && id < byId.length ? byId[id] : null; }
    /**
     * Binary search over offset order for a slice whose half-open range [offset, end) holds pos;
     * it returns null when pos falls in a gap, before the first slice or past the last.
     */
    public Slice containing(long pos) {
        int lo = 0, hi = byOffset.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1; Slice s = byOffset[mid];
            if (pos < s.offset) hi = mid - 1; else if (pos < s.end()) return s; else lo = mid + 1;
        }
        return null;
    }

    /** First slice offset strictly after {@code pos}, or the file size if there is none. */
    public long nextSliceOffset(long pos) {
        // Upper-bound search: lo stops at the first offset greater than pos. With offsets 0, 500
        // and 900, pos 500 returns 900.
        int lo = 0, hi = byOffset.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (byOffset[mid].offset <= pos) lo = mid + 1; else hi = mid;
        }
        return lo < byOffset.length ? byOffset[lo].offset : fileSize;
    }

    /** Index of the first video slice whose timestamp is at or after the given second. */
    public int firstVideoAt(double seconds) {
        // Negative seconds clamp to 0, and fractions of a microsecond are truncated.
        long pts = (long) Math.max(0, seconds * 1_000_000.0);
        // Returns videoByPts.length when every video slice is earlier.
        return lowerPts(videoByPts, pts);
    }

    public List<Slice> videoWindow(double start, double end) {
        if (videoByPts.length == 0 || end <= start) return List.of();
        // The window is half-open: it holds slices timed at or after start and before end.
        int a = firstVideoAt(start), b = firstVideoAt(end);
        // Math.max keeps the end index from falling below the start, which copyOfRange would
        // reject.
        return Arrays.asList(Arrays.copyOfRange(videoByPts, a, Math.max(a, b)));
    }

    public List<Slice> packetWindow(double start, double end) {
        if (packetsByPts.length == 0 || end <= start) return List.of();
        // b is clamped so it never falls below a.
        long a = (long) Math.max(0, start * 1_000_000.0), b = (long) Math.max(a, end * 1_000_000.0);
        // The start index steps back one so the slice already in progress at start is included.
        // With slices at 0, 1 s and 2 s and a window of 1.5 to 2.5 s, the search gives 2, which
        // becomes 1, and the end index is 3, returning the slices at 1 s and 2 s.
        return Arrays.asList(Arrays.copyOfRange(packetsByPts,
                Math.max(0, lowerPts(packetsByPts, a) - 1), lowerPts(packetsByPts, b)));
    }

    /**
     * Lower-bound search over an array sorted by ptsUs: it returns the first index whose timestamp
     * is at or after pts, or arr.length.
     */
    private static int lowerPts(Slice[] arr, long pts) {
        int lo = 0, hi = arr.length;
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (arr[mid].ptsUs < pts) lo = mid + 1; else hi = mid; }
        return lo;
    }

    /**
     * Returns the index in videoPackets of the last packet whose known timestamp is at or before
     * the given second plus 1 ms. The test holds on a prefix because unknown timestamps sort last.
     * With packets at 0, 40 and 80 ms, 0.0395 s gives pts 39,500, and 40,000 is within 40,500, so
     * the result is 1. It returns -1 without a track index, for bad input, or when no packet
     * qualifies.
     */
    public long videoOrdinal(double seconds) {
        if (!trackIndex || !Double.isFinite(seconds) || seconds < 0 || videoPackets.length == 0) return -1;
        long pts = Math.round(seconds * 1_000_000.0);
        int lo = 0, hi = videoPackets.length;
        while (lo < hi) {
            int m = (lo + hi) >>> 1;
            long p = videoPackets[m].ptsUs;
            if (p >= 0 && p <= pts + 1_000) lo = m + 1; else hi = m;
        }
        return lo == 0 ? -1 : lo - 1;
    }

    /**
     * Counts how many bytes of [start, end) lie inside ranges, each a [start, end) pair. The
     * binary search and early break hold only when ranges are ordered and non-overlapping. With
     * ranges [0,100) and [150,300), a query of [50,200) counts 50 + 50 = 100. The result is capped
     * at end - start.
     */
    private static long covered(List<long[]> ranges, long start, long end) {
        int lo = 0, hi = ranges.size();
        while (lo < hi) { int m = (lo + hi) >>> 1; if (ranges.get(m)[1] <= start) lo = m + 1; else hi = m; }
        long n = 0;
        for (int i = lo; i < ranges.size(); i++) {
            long[] r = ranges.get(i);
            if (r[0] >= end) break;
            n += Math.max(0, Math.min(end, r[1]) - Math.max(start, r[0]));
        }
        return Math.min(end - start, n);
    }

    /**
     * Writes five hex digits, one each for sources 1, 2, 3, 4 and then 0, as that source's share
     * of the bin scaled to 0 to 15; any nonzero share shows at least 1. For {0, 300, 100, 0, 0}
     * the total is 400, source 1 gives round(11.25) = 11 ('b') and source 2 gives round(3.75) = 4,
     * so the output is "b4000".
     */
    private static void appendSourceMix(StringBuilder out, long[] sourceBytes) {
        long total = 0;
        for (long value : sourceBytes) total += Math.max(0, value);
        for (int src : new int[]{1, 2, 3, 4, 0}) {
            long value = src < sourceBytes.length ? Math.max(0, sourceBytes[src]) : 0;
            int level = total > 0 && value > 0
                ? Math.max(1, Math.min(15, (int) Math.round(value * 15.0 / total))) : 0;
            out.append(Character.forDigit(level, 16));
        }
    }

    /**
     * expectedFileSize must match the stored size when positive; zero or less skips that check.
     * Malformed headers or entries raise IOException, and truncated slice data surfaces as
     * EOFException from the reads.
     */
    public static FrameSliceTable parse(byte[] gz, long expectedFileSize) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(gz))))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("frame index version");
            // The header continues with the media file size and mtime as longs, then the entry
            // count and a video count as ints.
            long size = in.readLong(), mtime = in.readLong(); int count = in.readInt(), videoCount = in.readInt();
            if (size < 0 || (expectedFileSize > 0 && size != expectedFileSize)) throw new IOException("frame index file size");
            if (count < 0 || count > 10_000_000 || videoCount < 0) throw new IOException("frame index count");
            Slice[] ids = new Slice[count]; ArrayList<Slice> videos = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int id = in.readInt(); long off = in.readLong(); int len = in.readInt(); long pts = in.readLong(); int flags = in.readUnsignedByte();
                // Each entry's id must equal its position, its length must be 1 byte to 8 MiB, and
                // it must fit inside size. Writing the test as off > size - len avoids overflowing
                // off + len.
                if (id != i || off < 0 || len <= 0 || len > 8 * 1024 * 1024 || off > size - len) throw new IOException("frame index entry");
                // The low four bits give the kind and the high bit marks a keyframe.
                Slice s = new Slice(id, off, len, pts, (byte) (flags & 0xF), (flags & 0x80) != 0);
                ids[id] = s; if (s.kind == VIDEO && s.ptsUs >= 0) videos.add(s);
            }
            // The clone shares the same Slice objects; only the order differs.
            Slice[] offsets = ids.clone(); Arrays.sort(offsets, Comparator.comparingLong(Slice::offset));
            // Ties on timestamp fall back to id so the order is deterministic.
            videos.sort(Comparator.comparingLong(Slice::ptsUs).thenComparingInt(Slice::id));
            ArrayList<Slice> packets = new ArrayList<>(); for (Slice s : ids) if (s.ptsUs >= 0) packets.add(s);
            packets.sort(Comparator.comparingLong(Slice::ptsUs).thenComparingInt(Slice::id));
            // Running out of data exactly here means the track section is absent; EOF anywhere
            // later propagates as an error.
            int magic; try { magic = in.readInt(); } catch (EOFException eof) {
                return new FrameSliceTable(size, mtime, ids, offsets, videos.toArray(Slice[]::new), packets.toArray(Slice[]::new), new Packet[0], false);
            }
            if (magic != 0x4D435654 || in.readInt() != 1) throw new IOException("track index version");
            int trackCount = in.readInt(); if (trackCount < 0 || trackCount > 10_000_000) throw new IOException("track index count");
            Packet[] raw = new Packet[trackCount];
            for (int i = 0; i < trackCount; i++) {
                long off = in.readLong(); int len = in.readInt(); long pts = in.readLong(), dur = in.readLong(); int flags = in.readUnsignedByte();
                // Track entries carry no id or length cap, but must fit inside size and have a
                // non-negative duration.
                if (off < 0 || len <= 0 || off > size - len || dur < 0) throw new IOException("track index entry");
                raw[i] = new Packet(off, len, pts, dur, (byte) (flags & 0xF), (flags & 0x80) != 0);
            }
            return new FrameSliceTable(size, mtime, ids, offsets, videos.toArray(Slice[]::new), packets.toArray(Slice[]::new), raw, true);
        }
    }

    /**
     * Reports the VIDEO track when asked for it and the audio track for any other kind. ranges are
     * cached byte ranges in the form covered expects, and assumeCached counts every byte as
     * cached. chunkSources holds one source code per 32 KiB chunk. Without a track index, only
     * "available" and "basis" are filled.
     */
    public JsonObject trackStats(byte trackKind, List<long[]> ranges,
                                 byte[] chunkSources, boolean assumeCached,
                                 double durationHint, double playheadSeconds) {
        JsonObject object = new JsonObject();
        object.addProperty("available", trackIndex);
        object.addProperty("basis", "original-compressed-packets");
        if (!trackIndex) return object;
        Packet[] packets = trackKind == VIDEO ? videoPackets : audioPackets;
        // The 32 KiB chunk size matches the "sourceGranularity" label set at the end.
        final int bins = 48; final long chunk = 32L * 1024L;
        long total = 0, cached = 0, cachedPackets = 0, unknownPtsPackets = 0;
        long[] binTotal = new long[bins]; long[] binCached = new long[bins];
        long[][] binSources = new long[bins][5];
        double indexedDuration = 0;
        for (Packet packet : packets) if (packet.ptsUs >= 0)
            indexedDuration = Math.max(indexedDuration,
                    (packet.ptsUs + packet.durationUs) / 1_000_000.0);
        // A positive finite hint is used only if it is not shorter than the furthest indexed
        // packet end.
        double duration = Double.isFinite(durationHint) && durationHint > 0
                ? Math.max(durationHint, indexedDuration) : indexedDuration;
        // A non-finite playhead counts as 0, and a negative one is clamped to 0.
        long playheadUs = (long) (Math.max(0, Double.isFinite(playheadSeconds) ? playheadSeconds : 0) * 1_000_000.0);
        long readyUs = playheadUs;
        boolean started = false, pacing = false;
        for (int i = 0; i < packets.length; i++) {
            Packet packet = packets[i]; long packetEnd = packet.offset + packet.length;
            long packetCached = assumeCached ? packet.length : covered(ranges, packet.offset, packetEnd);
            total += packet.length; cached += packetCached;
            if (packetCached == packet.length) cachedPackets++;
            if (packet.ptsUs < 0) unknownPtsPackets++;
            else {
                // The bin is the packet's fraction of the duration times 48, clamped to 0..47; a
                // packet at 30 s of 60 s lands in bin 24.
                int bin = duration > 0 ? (int) Math.min(47, Math.max(0, packet.ptsUs / 1_000_000.0 / duration * bins)) : 0;
                binTotal[bin] += packet.length; binCached[bin] += packetCached;
                if (packetCached > 0) {
                    // Chunks spanned by the packet's bytes: offset 65,000 with length 2,000 gives
                    // first chunk 1 and last chunk 66,999 / 32,768 = 2.
                    int firstChunk = (int) Math.max(0, packet.offset / chunk);
                    int lastChunk = (int) Math.min(Integer.MAX_VALUE,
                            Math.max(firstChunk, (packetEnd - 1) / chunk));
                    for (int cachedChunk = firstChunk; cachedChunk <= lastChunk; cachedChunk++) {
                        long chunkStart = Math.max(packet.offset, cachedChunk * chunk);
                        long chunkEnd = Math.min(packetEnd, cachedChunk * chunk + chunk);
                        long bytes = assumeCached ? Math.max(0, chunkEnd - chunkStart)
                                : covered(ranges, chunkStart, chunkEnd);
                        if (bytes <= 0) continue;
                        byte source = chunkSources != null && cachedChunk >= 0 && cachedChunk < chunkSources.length
                                ? chunkSources[cachedChunk] : 0;
                        // Assumed-cached bytes without a recorded source count as source 3.
                        if (source == 0 && assumeCached) source = 3;
                        // Source codes outside 1..4 are tallied as source 0.
                        binSources[bin][source >= 1 && source <= 4 ? source : 0] += bytes;
                    }
                }
                long nominalEndUs = packet.ptsUs + packet.durationUs;
                // For video, or packets without a usable duration, extend to the next packet's timestamp.
                if (i + 1 < packets.length && packets[i + 1].ptsUs > packet.ptsUs
                        && (trackKind == VIDEO || nominalEndUs <= packet.ptsUs))
                    nominalEndUs = Math.max(nominalEndUs, packets[i + 1].ptsUs);
                if (nominalEndUs > playheadUs && !pacing) {
                    // Extend the ready span over fully cached packets contiguous from the playhead,
                    // allowing gaps of up to 50 ms.
                    long continuityToleranceUs = 50_000L;
                    // Example: playhead 10 s, packets at 10.00, 10.04 and 10.08 s lasting 40 ms
                    // each, with the first two cached. They extend readyUs to 10.08 s, the third
                    // sets pacing, and aheadMs becomes 80.
                    if (!started && packet.ptsUs > playheadUs + continuityToleranceUs) pacing = true;
                    else if (packetCached == packet.length && (!started || packet.ptsUs <= readyUs + continuityToleranceUs)) {
                        started = true; readyUs = Math.max(readyUs, nominalEndUs);
                    } else pacing = true;
                }
            }
        }
        StringBuilder segments = new StringBuilder(bins);
        StringBuilder sourceMix = new StringBuilder(bins * 5);
        JsonArray coverage = new JsonArray();
        for (int i = 0; i < bins; i++) {
            // Each bin's code uses the first source present in the order 2, 4, 1, 3; it falls back
            // to 0, or -1 when nothing in the bin is cached.
            int code = binCached[i] == 0 ? -1 : binSources[i][2] > 0
                    ? 2 : binSources[i][4] > 0
                    ? 4 : binSources[i][1] > 0
                    ? 1 : binSources[i][3] > 0 ? 3 : 0;
            segments.append(code < 0 ? '.' : code == 1 ? 'b'
                    : code == 2 ? 'y' : code == 3 ? 'g' : code == 4
                    ? 'd' : 'u');
            appendSourceMix(sourceMix, binSources[i]);
            // Integer percent of the bin's bytes that are cached, 0 for a bin with no packets.
            coverage.add(binTotal[i] == 0 ? 0 : Math.min(100, (int) Math.round(binCached[i] * 100.0 / binTotal[i])));
        }
        object.addProperty("present", packets.length > 0); object.addProperty("totalPackets", packets.length);
        object.addProperty("cachedPackets", cachedPackets); object.addProperty("totalBytes", total);
        // Unlike coverage, the overall percent is an unrounded double.
        object.addProperty("cachedBytes", cached); object.addProperty("percent", total == 0 ? 0 : cached * 100.0 / total);
        object.addProperty("durationMs", Math.round(duration * 1000));
        // The buffered span past the playhead, converted from microseconds and never negative.
        object.addProperty("aheadMs", Math.max(0, (readyUs - playheadUs) / 1_000L));
        object.addProperty("unknownTimestampPackets", unknownPtsPackets);
        object.addProperty("segments", segments.toString());
        object.addProperty("sourceMix", sourceMix.toString());
        object.add("coverage", coverage);
        object.addProperty("sourceGranularity", "32KiB-first-receive");
        return object;
    }
}
