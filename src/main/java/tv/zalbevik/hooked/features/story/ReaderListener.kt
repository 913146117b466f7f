/*
 * Declares the callbacks the story reader calls on its host, adding title, navigation, video and
 * audio-download actions to the per-item listener.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.features.story.adapter.ReaderItemListener

interface ReaderListener: ReaderItemListener {
    fun switchTitleViewVisibility()
    fun hideTitleView()
    fun showTitleView()
    fun returnToDashboard()
    fun markStoryAsRead(objectId: String)
    fun stopVideo()
    fun showCover()
    fun cancelAudioDownload()
    fun downloadAudio(url: String)
}
