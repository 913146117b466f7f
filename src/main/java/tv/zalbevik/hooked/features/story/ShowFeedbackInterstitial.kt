/*
 * StoryState wrapping a single uid string; instances with the same uid compare equal.
 */
package tv.zalbevik.hooked.features.story

data class ShowFeedbackInterstitial(val uid: String) : StoryState()
