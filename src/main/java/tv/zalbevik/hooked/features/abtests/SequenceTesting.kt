/*
 * Decides whether the user is in a story-sequence A/B test for the current channel.
 * isInSequenceTest first finds a channel code, taken from ConfigHelper.genreId or from the stored
 * default channel. It then picks the scary or the romantic test by that code. The answer is true
 * only if that test scenario is active, the language is English, and a sequence selection has been
 * stored. All settings are read from the "hooked" shared preferences.
 */
package tv.zalbevik.hooked.features.abtests

import android.content.Context

import java.util.Locale

import tv.zalbevik.hooked.features.discover.Channel
import tv.zalbevik.hooked.helpers.ConfigHelper

class SequenceTesting {
    fun isInSequenceTest(context: Context, isFromDiscover: Boolean) : Boolean {
        val settings = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
        val isEnglish = isEnglishLanguage(context)
        var channelSelected = getCode(context)
        // The zalbevik channel opened from Discover is kept out of the scary sequence test.
        val isUnreadCard = channelSelected == Channel.ZALBEVIK_CHANNEL.code && isFromDiscover
        var sequenceCode: String? = null

        // Any channel other than these four always yields false, because sequenceCode stays null.
        if (channelSelected == Channel.ZALBEVIK_CHANNEL.code || channelSelected == Channel.HORROR_CHANNEL.code) {
            sequenceCode = if (ABTest.isThisTestScenario("ABSequenceScary", context) && isEnglish && !isUnreadCard) settings.getString("scarySequenceSelected", null) else null
        } else if (channelSelected == Channel.LOVE_AS_DEEP_CHANNEL.code || channelSelected == Channel.ROMANCE_CHANNEL.code) {
            sequenceCode = if (ABTest.isThisTestScenario("ABSequenceRomantic", context) && isEnglish) settings.getString("romanticSequenceSelected", null) else null
        }
        return sequenceCode != null
    }

    private fun isEnglishLanguage(context: Context) : Boolean {
        val settings = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
        return settings.getString("language", "en") == "en"
    }

    private fun getCode(context: Context) : String {
        // A genreId of "Popular" falls back to the stored default channel. The code is lowercased
        // so it matches the lowercase Channel codes.
        return (if (ConfigHelper.genreId != null && ConfigHelper.genreId != "Popular") {
            ConfigHelper.genreId
        } else {
            context.getSharedPreferences("hooked", Context.MODE_PRIVATE).getString("defaultChannel", Channel.ZALBEVIK_CHANNEL.code)
        })!!.lowercase(Locale.getDefault())
    }
}
