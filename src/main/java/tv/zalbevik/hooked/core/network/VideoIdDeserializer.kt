/*
 * Gson deserializer that turns a JSON object into just its "objectId" string.
 */
package tv.zalbevik.hooked.core.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class VideoIdDeserializer : JsonDeserializer<String> {
    /**
     * Yields null when json is null or when the object has no objectId member.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): String? = json?.asJsonObject?.get("objectId")?.asString
}
