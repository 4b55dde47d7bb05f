/*
 * Defines the messages of a versioned binary protocol for route selection and resource-pack
 * checks, and converts them to and from byte arrays. encode writes a VERSION byte, then a one-byte
 * tag chosen by the record type, then that record's fields in a fixed order. read checks the
 * version, switches on the tag and rebuilds the record field by field in the same order. Record
 * constructors enforce the limits and invariants, so a decoded message has passed the same checks
 * as one built locally. Strings and list counts go through shared helpers that cap their sizes,
 * and read reports malformed input as IllegalArgumentException.
 */
package cn.daldevel.line;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class LineMessages {
    public static final String CHANNEL = "daldevel:line";
    public static final String LOGIN_CHANNEL = "daldevel:line_login";
    public static final int VERSION = 2;
    /**
     * Upper bound in bytes on an encoded message, checked by encode, read and LinePayload's codec;
     * 32767 equals Short.MAX_VALUE.
     */
    public static final int MAX_BYTES = 32767;
    /**
     * Cap on every list or map count on the wire, enforced by both count helpers, so it also
     * bounds candidates, failed and tested ids, usage entries and packs.
     */
    public static final int MAX_NODES = 64;
    /**
     * Tighter cap that applies to packs only; read checks it before building a PackContext, whose
     * constructor checks it again.
     */
    public static final int MAX_PACKS = 32;
    public static final byte[] CAPABILITY = {77, 67, 76, VERSION};

    /**
     * Sealed, so the switch in encode can be exhaustive without a default branch; a new permitted
     * record will not compile until encode gives it a tag, and read also needs a matching case.
     */
    public sealed interface Message
            permits Hello, Offer, UsageRequest, Usage, Claim, ClaimResult, Ready, InitialResult, AuthSupport,
            PackContext, ClientProduct, PolicySupport, PolicyState, PolicyClaim, SelectionSupport, SelectionKeepalive {
    }

    public record Hello() implements Message {
    }

    public record ClientProduct(String version) implements Message {
        public ClientProduct {
            // Requires three dot-separated numeric parts of 1 to 9 digits each, so "1.21.4" passes
            // while "1.21" or "v1.2.3" throw.
            if (version == null || !version.matches("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}")) {
                throw new IllegalArgumentException("invalid product version");
            }
        }
    }

    public record Offer(long requestId, boolean initial, String signature, String currentNodeId,
                        List<RouteNode> nodes, Map<String, Integer> usage) implements Message {
        /**
         * The copies make the record immutable; List.copyOf and Map.copyOf also throw on null
         * elements, keys or values.
         */
        public Offer {
            nodes = List.copyOf(nodes);
            usage = Map.copyOf(usage);
        }
    }

    public record UsageRequest(long requestId) implements Message {
    }

    public record Usage(long requestId, Map<String, Integer> usage) implements Message {
        public Usage {
            usage = Map.copyOf(usage);
        }
    }

    public record Claim(long requestId, String nodeId) implements Message {
    }

    public record ClaimResult(long requestId, boolean accepted, String nodeId) implements Message {
    }

    public record InitialResult(long requestId, List<String> candidates, List<String> failedZero, int outcome,
                                List<String> tested) implements Message {
        /**
         * Outcome codes sent as one byte. LEGACY means no outcome and is encoded with tag 8 or 15;
         * every other outcome needs tag 18.
         */
        public static final int LEGACY = 0;
        public static final int SELECTED = 1;
        public static final int ALL_FAILED = 2;
        public static final int NO_AVAILABLE = 3;
        public static final int ERROR = 4;

        /**
         * Convenience constructors used by the older tags; they always produce LEGACY results with
         * an empty tested list.
         */
        public InitialResult(long requestId, List<String> candidates) {
            this(requestId, candidates, List.of(), LEGACY, List.of());
        }

        public InitialResult(long requestId, List<String> candidates, List<String> failedZero) {
            this(requestId, candidates, failedZero, LEGACY, List.of());
        }

        public InitialResult {
            candidates = List.copyOf(candidates);
            failedZero = List.copyOf(failedZero);
            tested = List.copyOf(tested);
            // Rules: every list is duplicate-free and at most MAX_NODES long, and outcome is 0 to
            // 4. SELECTED needs at least one candidate, while ALL_FAILED, NO_AVAILABLE and ERROR
            // need none. ALL_FAILED must name tested nodes and NO_AVAILABLE must not. For example,
            // outcome 2 with candidates [] and tested ["a"] passes, but the same values with
            // tested [] throw.
            if (new HashSet<>(candidates).size() != candidates.size()
                    || candidates.size() > MAX_NODES
                    || new HashSet<>(failedZero).size() != failedZero.size()
                    || failedZero.size() > MAX_NODES
                    || new HashSet<>(tested).size() != tested.size()
                    || tested.size() > MAX_NODES
                    || outcome < LEGACY || outcome > ERROR
                    || (outcome == SELECTED && candidates.isEmpty())
                    || (outcome >= ALL_FAILED && !candidates.isEmpty())
                    || (outcome == ALL_FAILED && tested.isEmpty())
                    || (outcome == NO_AVAILABLE && !tested.isEmpty())) throw new IllegalArgumentException("候选线路无效");
        }
    }

    public record Ready(long requestId) implements Message {
    }

    public record AuthSupport(long requestId, String gameVersion) implements Message {
    }

    public record PolicySupport(long requestId, String gameVersion, String region) implements Message {
        public PolicySupport {
            region = RoutePolicy.region(region);
        }
    }

    public record SelectionSupport(long requestId, String gameVersion, String region) implements Message {
        public SelectionSupport {
            region = RoutePolicy.region(region);
        }
    }

    public record SelectionKeepalive(long requestId) implements Message {
    }

    public record PolicyState(String signature, String region, int regionalPlayers, int zeroCapacity, int zeroOccupied,
                              boolean canExitZero) implements Message {
        public PolicyState {
            region = RoutePolicy.region(region);
            // Occupied zero slots may not exceed capacity: 3 of 2 throws, while equal values such
            // as 2 of 2 pass.
            if (regionalPlayers < 0 || zeroCapacity < 0 || zeroOccupied < 0 || zeroOccupied > zeroCapacity)
                throw new IllegalArgumentException("地区人数无效");
        }

        /**
         * Placeholder state with an empty signature, zero counts and canExitZero true; its region
         * still goes through RoutePolicy.region like any other.
         */
        public static PolicyState unknown() {
            return new PolicyState("", "UNKNOWN", 0, 0, 0, true);
        }
    }

    public record PolicyClaim(long requestId, String nodeId, boolean manual,
                              List<String> failedZero) implements Message {
        public PolicyClaim {
            failedZero = List.copyOf(failedZero);
            if (failedZero.size() > MAX_NODES || new HashSet<>(failedZero).size() != failedZero.size())
                throw new IllegalArgumentException("失败节点无效");
        }
    }

    public record PackFingerprint(UUID id, String url, String sha1, boolean required) {
        public PackFingerprint {
            Objects.requireNonNull(id);
            Objects.requireNonNull(url);
            Objects.requireNonNull(sha1);
            // The URL limit matches the 1024-byte cap of the text helpers. sha1 must be exactly 40
            // lowercase hex characters, so an uppercase digest is rejected.
            if (url.isEmpty() || url.getBytes(StandardCharsets.UTF_8).length > 1024
                    || !sha1.matches("[0-9a-f]{40}")) throw new IllegalArgumentException("资源包身份无效");
        }
    }

    public record PackContext(UUID nonce, String scope, int phase, int lifetimeMillis,
                              boolean complete, List<PackFingerprint> packs) implements Message {
        /**
         * Phase codes, written on the wire as a single byte.
         */
        public static final int SCOPE = 0;
        public static final int PREPARE = 1;
        public static final int RESTORE = 2;

        public PackContext {
            Objects.requireNonNull(nonce);
            Objects.requireNonNull(scope);
            packs = List.copyOf(packs);
            // scope must be exactly 64 lowercase hex characters, phase 0 to 2, and lifetime 1 to
            // 20000 ms inclusive, with at most MAX_PACKS packs.
            if (!scope.matches("[0-9a-f]{64}") || phase < SCOPE || phase > RESTORE
                    || lifetimeMillis < 1 || lifetimeMillis > 20_000
                    || packs.size() > MAX_PACKS) {
                throw new IllegalArgumentException("资源包会话无效");
            }
            Set<UUID> ids = new HashSet<>();
            for (PackFingerprint pack : packs) {
                if (!ids.add(pack.id())) throw new IllegalArgumentException("重复资源包ID");
            }
            // A SCOPE phase only announces the scope, so it may neither be complete nor carry
            // packs; PREPARE and RESTORE may carry packs either way.
            if (phase == SCOPE && (complete || !packs.isEmpty())) {
                throw new IllegalArgumentException("作用域不是加载证明");
            }
        }
    }

    public static byte[] encode(Message message) {
        // An IOException from these in-memory streams is rethrown below as UncheckedIOException,
        // so callers see no checked exception.
        try (var bytes = new ByteArrayOutputStream(); var output = new DataOutputStream(bytes)) {
            // Every body starts with the protocol version and then a one-byte tag; read expects
            // exactly this two-byte header.
            output.writeByte(VERSION);
            switch (message) {
                case Hello _ -> output.writeByte(1);
                case ClientProduct product -> {
                    output.writeByte(11);
                    text(output, product.version());
                }
                case Offer offer -> {
                    output.writeByte(2);
                    output.writeLong(offer.requestId());
                    output.writeBoolean(offer.initial());
                    text(output, offer.signature());
                    text(output, offer.currentNodeId());
                    count(output, offer.nodes().size());
                    // Node fields are written in the same order in which read passes them to the
                    // RouteNode constructor.
                    for (RouteNode node : offer.nodes()) {
                        text(output, node.id());
                        text(output, node.name());
                        output.writeInt(node.priority());
                        text(output, node.address());
                        output.writeInt(node.maxPlayers());
                        output.writeBoolean(node.enabled());
                        text(output, node.region());
                    }
                    usage(output, offer.usage());
                }
                case UsageRequest request -> {
                    output.writeByte(3);
                    output.writeLong(request.requestId());
                }
                case Usage usage -> {
                    output.writeByte(4);
                    output.writeLong(usage.requestId());
                    usage(output, usage.usage());
                }
                case Claim claim -> {
                    output.writeByte(5);
                    output.writeLong(claim.requestId());
                    text(output, claim.nodeId());
                }
                case ClaimResult result -> {
                    output.writeByte(6);
                    output.writeLong(result.requestId());
                    output.writeBoolean(result.accepted());
                    text(output, result.nodeId());
                }
                case Ready ready -> {
                    output.writeByte(7);
                    output.writeLong(ready.requestId());
                }
                case InitialResult result -> {
                    // The oldest tag that can carry the result is used, so older peers still understand it
                    output.writeByte(result.outcome() != InitialResult.LEGACY ? 18
                            : result.failedZero().isEmpty() ? 8 : 15);
                    // For a LEGACY result with failedZero ["a"], the tag is 15 and the body holds
                    // requestId, the candidates, then the list ["a"].
                    output.writeLong(result.requestId());
                    count(output, result.candidates().size());
                    for (String candidate : result.candidates()) text(output, candidate);
                    // failedZero is written for tags 15 and 18; the outcome byte and tested come
                    // only with tag 18, so a LEGACY result's tested list is not sent.
                    if (result.outcome() != InitialResult.LEGACY || !result.failedZero().isEmpty()) {
                        count(output, result.failedZero().size());
                        for (String nodeId : result.failedZero()) text(output, nodeId);
                    }
                    if (result.outcome() != InitialResult.LEGACY) {
                        output.writeByte(result.outcome());
                        count(output, result.tested().size());
                        for (String nodeId : result.tested()) text(output, nodeId);
                    }
                }
                case AuthSupport support -> {
                    output.writeByte(9);
                    output.writeLong(support.requestId());
                    text(output, support.gameVersion());
                }
                case PolicySupport support -> {
                    output.writeByte(12);
                    output.writeLong(support.requestId());
                    text(output, support.gameVersion());
                    text(output, support.region());
                }
                case SelectionSupport support -> {
                    output.writeByte(16);
                    output.writeLong(support.requestId());
                    text(output, support.gameVersion());
                    text(output, support.region());
                }
                case SelectionKeepalive keepalive -> {
                    output.writeByte(17);
                    output.writeLong(keepalive.requestId());
                }
                case PolicyState state -> {
                    output.writeByte(13);
                    text(output, state.signature());
                    text(output, state.region());
                    output.writeInt(state.regionalPlayers());
                    output.writeInt(state.zeroCapacity());
                    output.writeInt(state.zeroOccupied());
                    output.writeBoolean(state.canExitZero());
                }
                case PolicyClaim claim -> {
                    output.writeByte(14);
                    output.writeLong(claim.requestId());
                    text(output, claim.nodeId());
                    output.writeBoolean(claim.manual());
                    count(output, claim.failedZero().size());
                    for (String nodeId : claim.failedZero()) text(output, nodeId);
                }
                case PackContext context -> {
                    output.writeByte(10);
                    // The UUID is split into two longs, most significant first, matching new
                    // UUID(most, least) in read.
                    output.writeLong(context.nonce().getMostSignificantBits());
                    output.writeLong(context.nonce().getLeastSignificantBits());
                    text(output, context.scope());
                    // One byte is enough because the constructor already limited phase to 0 to 2.
                    output.writeByte(context.phase());
                    output.writeInt(context.lifetimeMillis());
                    output.writeBoolean(context.complete());
                    count(output, context.packs().size());
                    for (PackFingerprint pack : context.packs()) {
                        output.writeLong(pack.id().getMostSignificantBits());
                        output.writeLong(pack.id().getLeastSignificantBits());
                        text(output, pack.url());
                        text(output, pack.sha1());
                        output.writeBoolean(pack.required());
                    }
                }
            }
            // The size limit is checked only after the whole body is built, so an oversized
            // message is fully encoded before it is refused.
            byte[] body = bytes.toByteArray();
            if (body.length > MAX_BYTES) throw new IllegalArgumentException("线路消息过长");
            return body;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static Message read(byte[] body) {
        // Two bytes is the smallest possible body: version plus tag, as a Hello produces.
        if (body == null || body.length < 2 || body.length > MAX_BYTES) {
            throw new IllegalArgumentException("线路消息长度无效");
        }
        try {
            var input = new DataInputStream(new ByteArrayInputStream(body));
            if (input.readUnsignedByte() != VERSION) throw new IllegalArgumentException("线路协议版本不匹配");
            // Cases are not in numeric tag order; each one must read its fields exactly as encode
            // wrote them for that tag.
            Message message = switch (input.readUnsignedByte()) {
                case 1 -> new Hello();
                case 11 -> new ClientProduct(text(input));
                case 2 -> {
                    long requestId = input.readLong();
                    boolean initial = input.readBoolean();
                    String signature = text(input);
                    String current = text(input);
                    var nodes = new ArrayList<RouteNode>();
                    var ids = new HashSet<String>();
                    int count = count(input);
                    for (int index = 0; index < count; index++) {
                        // Java evaluates constructor arguments left to right, so these reads run
                        // in the order encode wrote the node's fields.
                        var node = new RouteNode(text(input), text(input), input.readInt(), text(input),
                                input.readInt(), input.readBoolean(), text(input));
                        // Duplicate node ids are caught here while decoding; the Offer constructor
                        // itself does not check them.
                        if (!ids.add(node.id())) throw new IllegalArgumentException("重复线路ID");
                        nodes.add(node);
                    }
                    yield new Offer(requestId, initial, signature, current, nodes, usage(input));
                }
                case 3 -> new UsageRequest(input.readLong());
                case 4 -> new Usage(input.readLong(), usage(input));
                case 5 -> new Claim(input.readLong(), text(input));
                case 6 -> new ClaimResult(input.readLong(), input.readBoolean(), text(input));
                case 7 -> new Ready(input.readLong());
                // Tag 8 is a LEGACY result without failed ids.
                case 8 -> {
                    long requestId = input.readLong();
                    int count = count(input);
                    var candidates = new ArrayList<String>();
                    for (int index = 0; index < count; index++) candidates.add(text(input));
                    yield new InitialResult(requestId, candidates);
                }
                case 9 -> new AuthSupport(input.readLong(), text(input));
                case 12 -> new PolicySupport(input.readLong(), text(input), text(input));
                case 13 -> new PolicyState(text(input), text(input), input.readInt(), input.readInt(),
                        input.readInt(), input.readBoolean());
                case 14 -> {
                    long requestId = input.readLong();
                    String targetId = text(input);
                    boolean manual = input.readBoolean();
                    int count = count(input);
                    var failed = new ArrayList<String>();
                    for (int index = 0; index < count; index++) failed.add(text(input));
                    yield new PolicyClaim(requestId, targetId, manual, failed);
                }
                // Tag 15 is a LEGACY result that also carries failed ids.
                case 15 -> {
                    long requestId = input.readLong();
                    int count = count(input);
                    var candidates = new ArrayList<String>();
                    for (int index = 0; index < count; index++) candidates.add(text(input));
                    int failedCount = count(input);
                    var failed = new ArrayList<String>();
                    for (int index = 0; index < failedCount; index++) failed.add(text(input));
                    yield new InitialResult(requestId, candidates, failed);
                }
                case 16 -> new SelectionSupport(input.readLong(), text(input), text(input));
                case 17 -> new SelectionKeepalive(input.readLong());
                case 18 -> {
                    long requestId = input.readLong();
                    int count = count(input);
                    var candidates = new ArrayList<String>();
                    for (int index = 0; index < count; index++) candidates.add(text(input));
                    int failedCount = count(input);
                    var failed = new ArrayList<String>();
                    for (int index = 0; index < failedCount; index++) failed.add(text(input));
                    int outcome = input.readUnsignedByte();
                    int testedCount = count(input);
                    var tested = new ArrayList<String>();
                    for (int index = 0; index < testedCount; index++) tested.add(text(input));
                    // LEGACY has its own tags, so a tag 18 body carrying outcome 0 is refused; the
                    // remaining outcome rules are left to the InitialResult constructor.
                    if (outcome == InitialResult.LEGACY) throw new IllegalArgumentException("缺失多轮结果");
                    yield new InitialResult(requestId, candidates, failed, outcome, tested);
                }
                case 10 -> {
                    var nonce = new UUID(input.readLong(), input.readLong());
                    String scope = text(input);
                    int phase = input.readUnsignedByte();
                    int lifetimeMillis = input.readInt();
                    boolean complete = input.readBoolean();
                    int count = count(input);
                    // Checked before the loop so an oversized count fails at once; count has
                    // already capped it at MAX_NODES.
                    if (count > MAX_PACKS) throw new IllegalArgumentException("资源包过多");
                    var packs = new ArrayList<PackFingerprint>();
                    for (int index = 0; index < count; index++) {
                        packs.add(new PackFingerprint(new UUID(input.readLong(), input.readLong()),
                                text(input), text(input), input.readBoolean()));
                    }
                    yield new PackContext(nonce, scope, phase, lifetimeMillis, complete, packs);
                }
                default -> throw new IllegalArgumentException("未知线路消息");
            };
            // On a byte-array stream available() is the exact number of unread bytes, so any
            // trailing byte makes the body invalid.
            if (input.available() != 0) throw new IllegalArgumentException("线路消息存在额外字节");
            return message;
        } catch (IOException | IndexOutOfBoundsException exception) {
            throw new IllegalArgumentException("线路消息不完整", exception);
        }
    }

    /**
     * Writes an unsigned 16-bit byte length, then the UTF-8 bytes. The limit counts bytes, not
     * characters, so 400 three-byte characters (1200 bytes) throw.
     */
    private static void text(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1024) throw new IllegalArgumentException("线路文本过长");
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    private static String text(DataInputStream input) throws IOException {
        int length = input.readUnsignedShort();
        // Comparing with available() refuses a length that claims more bytes than remain, so
        // readNBytes cannot return a short array.
        if (length > 1024 || length > input.available()) throw new IllegalArgumentException("线路文本长度无效");
        byte[] bytes = input.readNBytes(length);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Malformed UTF-8 would be replaced silently, so the bytes must survive a round trip
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("线路文本编码无效");
        }
        return value;
    }

    /**
     * Reads an unsigned 16-bit count and refuses anything above MAX_NODES: 65 throws, while 0
     * yields an empty list.
     */
    private static int count(DataInputStream input) throws IOException {
        int value = input.readUnsignedShort();
        if (value > MAX_NODES) throw new IllegalArgumentException("线路过多");
        return value;
    }

    /**
     * The writer applies the same cap, so encode can never produce a count that read would reject;
     * negative sizes are refused too.
     */
    private static void count(DataOutputStream output, int value) throws IOException {
        if (value < 0 || value > MAX_NODES) throw new IllegalArgumentException("线路过多");
        output.writeShort(value);
    }

    private static void usage(DataOutputStream output, Map<String, Integer> usage) throws IOException {
        count(output, usage.size());
        // A TreeMap sends the entries sorted by key, so equal maps always encode to the same bytes
        // whatever the source map's order.
        for (var entry : new TreeMap<>(usage).entrySet()) {
            text(output, entry.getKey());
            output.writeInt(entry.getValue());
        }
    }

    private static Map<String, Integer> usage(DataInputStream input) throws IOException {
        // LinkedHashMap keeps wire order, and a non-null return from put shows that the id was
        // already present.
        var usage = new LinkedHashMap<String, Integer>();
        int count = count(input);
        for (int index = 0; index < count; index++) {
            String nodeId = text(input);
            int players = input.readInt();
            // Negative player counts and repeated ids throw; for entries a=3 then a=5, the second
            // put fails.
            if (players < 0 || usage.put(nodeId, players) != null) throw new IllegalArgumentException("人数数据无效");
        }
        return usage;
    }

    /**
     * Only static members are used, so the class has no instances.
     */
    private LineMessages() {
    }
}
