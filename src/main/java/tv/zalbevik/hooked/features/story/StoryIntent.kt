/*
 * Sealed root of every story-screen intent; subclasses must share this package and module.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.Intent

sealed class StoryIntent:Intent
