/*
 * State marking the text preview at a feed position as loading.
 */
package tv.zalbevik.hooked.features.feed

data class TextPreviewLoadingState(val position: Int) : FeedState()
