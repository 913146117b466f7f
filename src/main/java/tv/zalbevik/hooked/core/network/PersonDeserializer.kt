/*
 * Gson deserializer that reduces a JSON object to the string in its name field and ignores every
 * other field. It throws if the element is not an object or has no name.
 */
package tv.zalbevik.hooked.core.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class PersonDeserializer: JsonDeserializer<String> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): String {
        val name = json.asJsonObject["name"].asString
        return name
    }
}
