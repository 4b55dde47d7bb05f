/*
 * Holds process-wide state for the one outgoing connection in static volatile fields. begin resets
 * every flag for a new target and bumps the generation counter, and disconnected clears the same
 * state and also resets the DNS scope and the independent resolver. The login flow then moves
 * through speed-test and whitelist steps via the package-private setters. status() turns that
 * state into at most one progress line, and whitelist text takes precedence over selection text.
 * Each field is volatile, but no lock spans several writes, so a reader can see a mix of two
 * steps.
 */
package cn.daldevel.line;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class LineSession {
    // 每次开始新连接或断开时递增，异步登录轮次可据此识别过期的会话。
    private static final AtomicLong generation = new AtomicLong();

    /**
     * True only when the address given to begin passes LineAddress.isEntry; it also decides
     * whether client region detection runs.
     */
    private static volatile boolean entry;
    private static volatile boolean managed;
    private static volatile boolean selecting;
    private static volatile boolean transferConnection;
    private static volatile boolean directoryReceived;
    /**
     * System.nanoTime() value at which the speed-test countdown ends; 0 means no countdown, which
     * status reports as entering through the best route.
     */
    private static volatile long deadline;
    // 白名单验证阶段的登录进度状态。
    private static volatile String authenticationStatus;
    private static volatile String selectionMessage;
    private static volatile String address = "";

    private LineSession() {
    }

    static void disconnected() {
        generation.incrementAndGet();
        entry = false;
        managed = false;
        selecting = false;
        transferConnection = false;
        directoryReceived = false;
        deadline = 0L;
        address = "";
        authenticationStatus = null;
        selectionMessage = null;
        ServerDnsScope.disconnected();
        IndependentDns.INSTANCE.reset();
    }

    public static void begin(ServerAddress origin, ServerData data, boolean transfer) {
        generation.incrementAndGet();
        // Kept as a host:port string so isOwnConnection can parse it again later.
        address = new LineAddress.Endpoint(origin.getHost(), origin.getPort()).address();
        ServerDnsScope.begin(origin.getHost(), origin.getPort());
        managed = false;
        entry = LineAddress.isEntry(address);
        selecting = false;
        directoryReceived = false;
        deadline = 0L;
        authenticationStatus = null;
        transferConnection = transfer;
        selectionMessage = null;
        if (entry) {
            ClientRegion.detect();
        }
    }

    public static long generation() {
        return generation.get();
    }

    static String address() {
        return address;
    }

    static boolean isEntry() {
        return entry;
    }

    static void managed() {
        managed = true;
    }

    public static boolean isManaged() {
        return managed;
    }

    public static boolean isKnownEndpoint(String host, int port) {
        return OwnedServers.allows(host, port) || ServerDnsScope.allows(host, port);
    }

    /// 判断当前连接地址是否为已知端点；地址无法解析时返回 false。
    static boolean isOwnConnection() {
        try {
            // Any runtime exception from parsing or the endpoint checks counts as not own, rather
            // than escaping to the caller.
            LineAddress.Endpoint endpoint = LineAddress.parse(address);
            return isKnownEndpoint(endpoint.host(), endpoint.port());
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void rememberNodes(List<RouteNode> nodes) {
        ServerDnsScope.catalog(nodes);
    }

    public static boolean smoothTransfer(boolean transferring, String reason) {
        return TransferPresentation.replace(managed, transferring, reason);
    }

    static void startSelection() {
        selecting = true;
        selectionMessage = null;
        // Three-second window on the monotonic clock, so wall-clock changes don't shorten or
        // stretch it.
        deadline = System.nanoTime() + 3_000_000_000L;
    }

    static void nextSelectionRound() {
        selecting = true;
        selectionMessage = "未找到合适线路，即将进行下一轮测试……";
    }

    static void selectionFailed() {
        selecting = true;
        selectionMessage = "当前没有可接入的线路，请稍后重试。";
    }

    static void selectionFallback() {
        selecting = true;
        selectionMessage = "所有线路均测速失败，正在回退至默认线路……";
    }

    static void verifyingWhitelist() {
        // Transferred connections never show whitelist text.
        authenticationStatus = transferConnection ? null : "正在验证白名单信息";
    }

    static void whitelistPassed() {
        // Once the node directory has arrived, a later pass notice is suppressed so it can't
        // replace the status that receivedNodes cleared.
        authenticationStatus = transferConnection || directoryReceived
                ? null : "白名单验证通过，正在从服务器获取真实节点信息";
    }

    static void receivedNodes() {
        directoryReceived = true;
        authenticationStatus = null;
    }

    static void selectionDone() {
        selectionMessage = null;
        deadline = 0L;
    }

    public static String status() {
        if (authenticationStatus != null) {
            return authenticationStatus;
        }
        if (!selecting) {
            return null;
        }
        if (selectionMessage != null) {
            return selectionMessage;
        }
        if (deadline == 0L) {
            return "正在使用最优线路进入服务器";
        }
        // Rounds the remaining time up and never shows less than 1: 2.1 s left gives
        // (2_100_000_000 + 999_999_999) / 1e9 = 3, exactly 2 s gives 2, and a passed deadline
        // gives 0 or less, clamped to 1.
        return "正在测速中……剩余时间：" + Math.max(1L, (deadline - System.nanoTime() + 999_999_999L) / 1_000_000_000L);
    }

    public static void resumeNativeProgress() {
        // 只清除本地进度状态，交由原生界面显示进度。
        selecting = false;
        selectionMessage = null;
        authenticationStatus = null;
    }

    static void joined() {
        // Joining only drops the local progress text; connection flags and the generation stay as
        // they are.
        resumeNativeProgress();
    }
}
