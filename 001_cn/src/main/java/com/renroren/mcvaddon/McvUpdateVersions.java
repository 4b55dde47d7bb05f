package com.renroren.mcvaddon;

/** This Mod's own version, as the server's update manifest and the addon handshake name it. */
final class McvUpdateVersions {
    static final String VERSION = "4.13.8";

    private McvUpdateVersions() {
    }

    static String connectedNotice() {
        return "已连接服务器，DaldeVel Client Mod " + VERSION + " 将自动检查服务器mod更新。";
    }
}
