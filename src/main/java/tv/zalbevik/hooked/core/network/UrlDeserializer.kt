/*
 * Acts as a Gson deserializer that reduces a JSON object to a String by keeping only its url
 * member.
 */
package tv.zalbevik.hooked.core.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class UrlDeserializer : JsonDeserializer<String> {

	override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): String {
		// A non-object element or a missing url member makes this throw instead of returning null.
		return json.asJsonObject.get("url").asString
	}
}
