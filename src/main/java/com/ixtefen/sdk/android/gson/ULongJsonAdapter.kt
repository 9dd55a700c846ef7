package com.ixtefen.sdk.android.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.math.BigInteger

/**
 * Reads an unsigned 64-bit number (sent as a JSON number or string) into a String with its exact
 * digits, and writes digits back as a JSON number.
 */
class ULongJsonAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        when {
            value == null -> out.nullValue()
            value.isNotEmpty() && value.all { it.isDigit() } -> out.value(BigInteger(value))
            else -> out.value(value)
        }
    }

    override fun read(reader: JsonReader): String {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return ""
        }
        return reader.nextString()
    }
}
