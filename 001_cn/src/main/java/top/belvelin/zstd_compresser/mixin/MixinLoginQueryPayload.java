/*
 * Intercepts decoding of login custom-query payloads for the two ZSTD identifiers and wraps their
 * remaining raw bytes in a ZstdLoginPayload, skipping vanilla decoding. Other identifiers are left
 * untouched.
 */
package top.belvelin.zstd_compresser.mixin;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.custom.CustomQueryPayload;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.belvelin.zstd_compresser.ZstdLoginPayload;

@Mixin(ClientboundCustomQueryPacket.class)
public class MixinLoginQueryPayload {
    @Inject(method = "readPayload", at = @At("HEAD"), cancellable = true)
    private static void capture(Identifier id, FriendlyByteBuf buffer, CallbackInfoReturnable<CustomQueryPayload> cir) {
        if (!ZstdLoginPayload.ID.equals(id) && !ZstdLoginPayload.COMMIT.equals(id)) return;
        int length = buffer.readableBytes();
        int min = ZstdLoginPayload.COMMIT.equals(id) ? 4 : 21;
        // A commit needs at least 4 bytes and an offer at least 21. Anything shorter, or longer
        // than 1 << 20 = 1048576 bytes, becomes a decoding error.
        if (length < min || length > (1 << 20)) throw new DecoderException("Invalid ZSTD negotiation size");
        byte[] bytes = new byte[length];
        // All readable bytes are consumed, so nothing of the payload is left in the buffer.
        buffer.readBytes(bytes);
        cir.setReturnValue(new ZstdLoginPayload(id, bytes));
    }
}
