/*
 * Builds a StoryStylesheet by layering JSON overrides onto defaults in a fixed order: a genre
 * theme, then any theme chain named by the story style, then the story style itself. Every layer
 * goes through the same three override calls for cover frame, reader and message configuration, so
 * later layers win wherever they set a value. Themes are read from assets as "<name>_theme.json",
 * and a missing asset skips that layer.
 */
package com.solbemex.storystylesheet

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

class StoryStylesheetParser(val context: Context) {

    /**
     * The genre layer is applied before the story layer so the story's own theme and style can
     * override it.
     */
    fun getStoryStylesheet(
        style: String?,
        genre: String?
    ): StoryStylesheet {
        val storyStylesheet = createDefaultStyle()
        applyGenreThemeIfAny(storyStylesheet, genre)
        applyStoryStyleIfAny(storyStylesheet, style)

        return storyStylesheet
    }

    private fun createDefaultStyle(): StoryStylesheet {
        return StoryStylesheet()
    }

    private fun applyGenreThemeIfAny(
        storyStylesheet: StoryStylesheet,
        genre: String?
    ) {
        // Only four genres map to a theme. For example, "Sci-Fi" becomes "scifi" and "Romance"
        // becomes "romance", loading scifi_theme.json or romance_theme.json. Any other value,
        // including null, skips this layer.
        val safeGenre = when (genre) {
            "Sci-Fi" -> "scifi"
            "Romance", "Mystery", "Comedy" -> genre.lowercase(Locale.getDefault())
            else -> null
        }
        safeGenre?.let {
            Log.d("Stylesheet", "Genre theme: $it")
            val defaultGenreStyleString = context.loadJSONFromAsset("${it}_theme.json")
            defaultGenreStyleString?.let {
                val defaultGenreStyle = JsonParser().parse(it).asJsonObject
                storyStylesheet.overrideCoverFrameConfiguration(defaultGenreStyle)
                storyStylesheet.overrideReaderConfiguration(defaultGenreStyle)
                storyStylesheet.overrideMessageConfiguration(defaultGenreStyle)
            }
        }
    }

    private fun applyStoryStyleIfAny(
        storyStylesheet: StoryStylesheet,
        style: String?
    ) {
        // The optional "theme" field is applied before this JSON's own fields, so the style's
        // fields take precedence over its theme.
        style?.let {
            val storyStyleJson = JsonParser().parse(it).asJsonObject
            val theme = safeGet(storyStyleJson, "theme")?.asString
            theme?.let {
                applyStoryThemeIfAny(storyStylesheet, it)
            }
            Log.d("Stylesheet", "Story style: $style")
            storyStylesheet.overrideCoverFrameConfiguration(storyStyleJson)
            storyStylesheet.overrideReaderConfiguration(storyStyleJson)
            storyStylesheet.overrideMessageConfiguration(storyStyleJson)
        }
    }

    private fun applyStoryThemeIfAny(
        storyStylesheet: StoryStylesheet,
        theme: String
    ) {
        Log.d("Stylesheet", "Story theme: $theme")
        // Hyphens become underscores and the name is lowercased, so theme "Dark-Blue" loads
        // dark_blue_theme.json.
        val styleJsonFileName = "${theme}_theme.json".replace("-", "_").lowercase(Locale.getDefault())
        val defaultStyleString = context.loadJSONFromAsset(styleJsonFileName)
        defaultStyleString?.let {
            Log.d("Stylesheet", "Story theme found")
            val defaultStyleJson = JsonParser().parse(it).asJsonObject
            // The parent theme named inside this file is applied first, so this theme's overrides
            // land on top of it.
            applyStoryThemeRecursively(storyStylesheet, defaultStyleJson)
            Log.d("Stylesheet", "Override for story theme: $theme")
            storyStylesheet.overrideCoverFrameConfiguration(defaultStyleJson)
            storyStylesheet.overrideReaderConfiguration(defaultStyleJson)
            storyStylesheet.overrideMessageConfiguration(defaultStyleJson)
        }
    }

    private fun applyStoryThemeRecursively(
        storyStylesheet: StoryStylesheet,
        json: JsonObject
    ) {
        val parentTheme = json["theme"]?.asString
        parentTheme?.let {
            Log.d("Stylesheet", "Recursive parent theme: $it")
            applyStoryThemeIfAny(storyStylesheet, it)
        }
    }

    private fun getStylesheetFromCache(): StoryStylesheet? {
        return null
    }
}
