// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: writes a value to a buffer and
// reads it back.
package net.minecraft.network.codec;

import java.util.Objects;

/**
 * ofMember swaps the member encoder's argument order to buffer first; decode passes straight
 * through.
 */
public interface StreamCodec<B, V> extends StreamDecoder<B, V> {
    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        Objects.requireNonNull(encoder, "encoder");
        Objects.requireNonNull(decoder, "decoder");
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(value, buffer);
            }
        };
    }
}
