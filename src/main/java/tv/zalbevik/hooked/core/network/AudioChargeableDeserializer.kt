/*
 * Gson deserializer that reads an integer and maps zero to 100, passing every other value through
 * unchanged.
 */
package tv.zalbevik.hooked.core.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class AudioChargeableDeserializer : JsonDeserializer<Int?> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Int {
        var asInt = json.asInt
        // For example, 0 reads as 100, while 40 stays 40.
        if (asInt.equals(0)) {
            asInt = 100
        }
        return asInt
    }
}
