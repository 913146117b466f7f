/*
 * Render state that StoryActivity handles by cancelling the video player's next-up countdown.
 */
package tv.zalbevik.hooked.features.story

object StopNextUpTimer : StoryState()
