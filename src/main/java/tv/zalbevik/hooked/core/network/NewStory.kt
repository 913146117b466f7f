/*
 * Holds one episode's metadata and media references, and decides whether the user may open it from
 * its content policy and a subscription status stored as JSON in preferences. Character names get
 * indexes in the order they are first asked for, and that list lives on the instance. Audio seek
 * offsets come from the audio's comma-separated sync data, which is parsed on the first getSeekTo
 * call and kept in a field that Gson skips when serialising.
 */
package tv.zalbevik.hooked.core.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import tv.zalbevik.hooked.features.authentication.SubscriptionStatus
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Character
import tv.zalbevik.hooked.models.ContentPolicy
import tv.zalbevik.hooked.models.Video

data class NewStory(
    val id: String,
    val uid: String,
    val genre: Genre?,
    val style: String,
    val coverImageUrl: String,
    val author: Author,
    val seriesTitle: String,
    val episodeTitle: String?,
    val seasonIndex: Int,
    val seasonCount: Int,
    val episodeIndex: Int,
    val episodeCount: Int,
    val logoUrl: String,
    val description: String,
    val interactive: Boolean,
    val mature: Boolean,
    val isAlwaysFree: Boolean,
    val seriesId: String,
    val backgroundImageFile: String?,
    val heroArtUrl: String?,
    val landscapeCoverImageUrl: String?,
    val video: Video?,
    val trailer: Video?,
    val audio: Audio?,
    var contentPolicy: ContentPolicy?,
    val characters: List<Character>,
) {

    /**
     * The order of this list gives each name its index, so entries must only ever be appended.
     */
    private var encounteredCharacters = ArrayList<String>()

    //Audio
    @Transient
    private var audioSyncDataProcessed: LongArray? = null

    fun canAccessContent(preferences: SharedPreferences): Boolean {

        // Checks if a story is for prima or not
        val subscriberRestricted = contentPolicy?.subscriberRestricted ?: false

        // Checks if prima subscription is still active. The stored JSON is null if user not subscribed.
        val subscriptionJSON = preferences.getString("SUBSCRIPTION_STATUS", null)
        // This is false when no status JSON is stored.
        val subscriptionStatus =
            subscriptionJSON?.let {
                Gson().fromJson(it, SubscriptionStatus::class.java).isStillActive()
            } ?: false

        // Any one condition grants access, so a story that is not subscriber-restricted is always
        // accessible.
        return ConfigHelper.checkIfUserSubscribed() || !subscriberRestricted || subscriptionStatus
    }

    val isEpisodical: Boolean
        get() = episodeCount > 1

    /**
     * With episodeCount 5, episodeIndex 5 gives true, and so does any larger index.
     */
    val isFinalEpisode: Boolean
        get() = episodeCount <= episodeIndex

    val isVideoExists: Boolean
        get() = video != null

    fun getCharacterIndex(character: String): Int {
        // The list may be missing when the instance was created by deserialization
        if (encounteredCharacters == null) {
            encounteredCharacters = ArrayList()
        }
        // For calls with "Ana", "Ben", "Ana", the results are 0, 1, 0.
        var index = encounteredCharacters!!.indexOf(character)
        if (index > -1) return index
        encounteredCharacters!!.add(character)
        index = encounteredCharacters!!.size - 1
        return index
    }

    fun getAudioFilePath(context: Context): String {
        // The file is named after the story id, so each story has its own cached audio file.
        return context.cacheDir.toString() + "/" + id + ".mp3"
    }

    fun getSeekTo(index: Int): Long {
        // Index 0 is always the start and never reads the sync data.
        if (index == 0) return 0
        // Sync entry k holds the start of item k+1.
        val syncIndex = index - 1
        return try {
            val seekTo = getAudioSyncDataProcessed()!![syncIndex]
            Log.d("SeekTo", "index:$syncIndex $seekTo")
            seekTo
        } catch (e: Exception) {
            MiscHelper.debug("getSeekTo exception:" + e.message)
            0
        }
    }

    // Parses the comma-separated sync seconds into milliseconds (plus 100 ms), cached after the first call
    private fun getAudioSyncDataProcessed(): LongArray? {
        if (audioSyncDataProcessed == null) {
            val audioSyncData = audio!!.synchronizationData.split(",".toRegex()).toTypedArray()
            // The array is cached before filling; an entry that is not a number is stored as 0.
            audioSyncDataProcessed = LongArray(audioSyncData.size)
            Log.d("SyncData", "lenght" + audioSyncData.size)
            for (i in audioSyncData.indices) {
                audioSyncDataProcessed!![i] =
                    audioSyncData[i].toDoubleOrNull()?.let { (it * 1000).toLong() + 100 } ?: 0
            }
        }
        return audioSyncDataProcessed
    }
}
