/*
 * Callback that receives each FeedIntent the feed view emits.
 */
package tv.zalbevik.hooked.features.feed

interface IntentListener {
    fun emitIntent(intent: FeedIntent)
}
