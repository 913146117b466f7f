/*
 * Reads an asset whole into a UTF-8 string, sizing the buffer from the stream's available() count.
 * Any IOException, such as a missing file, is logged and yields null.
 */
@file:JvmName("StoryStylesheetParserKt")

package com.solbemex.storystylesheet

import android.content.Context
import android.util.Log
import java.io.IOException

/**
 * Loads a JSON file from the assets folder.
 */
fun Context.loadJSONFromAsset(fileName: String): String? {
    val jsonString: String
    try {
        val stream = assets.open(fileName)
        val buffer = ByteArray(stream.available())
        stream.read(buffer)
        stream.close()
        jsonString = String(buffer, Charsets.UTF_8)
    } catch (e: IOException) {
        Log.d("Asset", "${e.message}")
        return null
    }
    return jsonString
}
