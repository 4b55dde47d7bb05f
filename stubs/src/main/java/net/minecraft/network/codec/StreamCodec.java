// Stand-in for Minecraft's StreamCodec: a pair of encoder and decoder over a buffer type.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B input) { return decoder.decode(input); }
            @Override public void encode(B output, V value) { encoder.encode(output, value); }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((output, value) -> encoder.encode(value, output), decoder);
    }
}
