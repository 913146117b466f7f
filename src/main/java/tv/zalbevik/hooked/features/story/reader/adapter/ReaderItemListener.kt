/*
 * Callbacks from reader rows: advancing, sharing, subscribing, and moving to another story.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import tv.zalbevik.hooked.core.network.NewStory

interface ReaderItemListener {
    fun tapNext()
    fun longPressNext()
    fun showShare()
    fun goToNextStory(story: NewStory)
    fun imageTapToSubscribe()
}
