/*
 * Reads a JSON member, giving null for an absent key and for an explicit JSON null.
 */
@file:JvmName("StoryStylesheetKt")

package com.solbemex.storystylesheet

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun safeGet(json: JsonObject, value: String): JsonElement? {
    val element = json.get(value) ?: return null
    return if (!element.isJsonNull) {
        element
    } else {
        null
    }
}
