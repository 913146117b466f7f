/*
 * A single-method contract through which implementers receive StoryIntent objects.
 */
package tv.zalbevik.hooked.features.story

interface IntentListener {

    fun forwardIntent(intent: StoryIntent)

}
