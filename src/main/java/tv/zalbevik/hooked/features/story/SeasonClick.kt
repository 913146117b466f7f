/*
 * Intent carrying the chosen season index together with the total season count.
 */
package tv.zalbevik.hooked.features.story

data class SeasonClick(val seasonIndex: Int, val seasonCount: Int) : StoryIntent()
