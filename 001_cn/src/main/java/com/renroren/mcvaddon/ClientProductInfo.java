/*
 * Adds the client mod id, protocol number 1 and the mod version to a hello_ack JSON object, and
 * rejects any other object.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonObject;

final class ClientProductInfo {
    private ClientProductInfo() {
    }

    static void stamp(JsonObject hello) {
        if (!hello.has("type") || !"hello_ack".equals(hello.get("type").getAsString())) {
            throw new IllegalArgumentException("not a client hello");
        }
        hello.addProperty("clientModId", "daldevel_client");
        hello.addProperty("clientProtocol", 1);
        hello.addProperty("version", McvUpdateVersions.VERSION);
    }
}
