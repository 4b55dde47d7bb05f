/*
 * Carries an opaque byte array as a login-phase custom query payload, with two identifiers for the
 * negotiate and commit steps.
 */
package top.belvelin.zstd_compresser;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.custom.CustomQueryPayload;
import net.minecraft.resources.Identifier;

public record ZstdLoginPayload(
        Identifier id, byte[] data) implements CustomQueryPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("zstd", "negotiate");
    public static final Identifier COMMIT = Identifier.fromNamespaceAndPath("zstd", "commit");

    @Override
    public void write(FriendlyByteBuf buffer) {
        // Only the raw bytes are written, with no length prefix, so the data's length is implied
        // by where the buffer ends.
        buffer.writeBytes(data);
    }
}
