/*
 * Gson deserializer that maps a JSON boolean to 1 for true and 0 for false.
 */
package tv.zalbevik.hooked.core.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BoolToIntDeserializer : JsonDeserializer<Int?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Int? {
        // A null element maps to null, not to 0.
        if (json == null) {
            return null
        }
        return if (json.asBoolean) 1 else 0
    }

}
