package com.elvero.app.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads a boolean the way the backend may send it: true/false, 1/0, or "1"/"0"/"true"/"false".
 * Null and anything else read as false; it is always written as a JSON boolean.
 */
class SafeBooleanAdapter : TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Boolean = when (reader.peek()) {
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NUMBER -> reader.nextDouble() != 0.0
        JsonToken.STRING -> reader.nextString().trim().let { it == "1" || it.equals("true", ignoreCase = true) }
        JsonToken.NULL -> { reader.nextNull(); false }
        else -> { reader.skipValue(); false }
    }
}
