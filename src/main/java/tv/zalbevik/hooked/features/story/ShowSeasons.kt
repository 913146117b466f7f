/*
 * Story state that carries a season index together with the total season count.
 */
package tv.zalbevik.hooked.features.story

data class ShowSeasons(val seasonIndex: Int, val seasonCount: Int) : StoryState()
