// Stand-in for DataFixerUpper's Codec: reads and writes a value in any DynamicOps format (through JSON here).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import java.util.function.Function;

public interface Codec<A> {
    /** Reads a value; throws on malformed input. */
    A read(JsonElement json);

    JsonElement write(A value);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops.toJson(input)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to parse: " + e.getMessage());
        }
    }

    static <A> Codec<A> of(Function<A, JsonElement> writer, Function<JsonElement, A> reader) {
        return new Codec<>() {
            @Override public A read(JsonElement json) { return reader.apply(json); }
            @Override public JsonElement write(A value) { return writer.apply(value); }
        };
    }
}
