// Stand-in for DataFixerUpper's DynamicOps: a data format that codecs read and write (the stand-in goes through JSON).
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    JsonElement toJson(T value);

    T fromJson(JsonElement json);
}
