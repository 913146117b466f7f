/*
 * Gson deserializer that turns a JSON object into the string in its fullName field.
 */
package tv.zalbevik.hooked.core.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class AuthorDeserializer : JsonDeserializer<String> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): String {
        // Throws if the element isn't an object or has no fullName.
        return json.asJsonObject.get("fullName").asString
    }
}
