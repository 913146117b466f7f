/*
 * Sealed root type of every state that StoryActivity.render receives.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.State

sealed class StoryState:State
