/*
 * Checks how getStoryStylesheet combines a story's JSON with the "Sci-Fi" genre. The layout and
 * the message padding are taken from the JSON. The background color and the separator insets,
 * which the JSON does not give, come from the parser's other sources.
 */
package com.solbemex.storystylesheet

import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.stopKoin
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoryStylesheetParserTest {

    /**
     * Stops Koin after each test so that its context does not carry into the next test.
     */
    @After
    fun stopApplication() = stopKoin()

    @Test
    fun storyStyleOverridesGenreThemeWhichOverridesDefaults() {
        val parser = StoryStylesheetParser(RuntimeEnvironment.getApplication())

        val stylesheet = parser.getStoryStylesheet(
            """{"layout": "normal", "messages": {"padding": {"left": 1, "top": 2, "right": 3, "bottom": 4}}}""",
            "Sci-Fi"
        )

        assertEquals(LayoutType.NORMAL, stylesheet.layout)
        assertEquals(Color.parseColor("#EEF3FA"), stylesheet.backgroundColor)
        // The JSON's left, top, right and bottom map in that order onto Insets(1, 2, 3, 4).
        assertEquals(Insets(1, 2, 3, 4), stylesheet.messagesPadding)
        assertEquals(Insets(10, 10, 10, 10), stylesheet.separatorInsets)
    }
}
