/*
 * Picks one SplitTest or ContentSplitTest at random, weighted by percentTest. It returns null for
 * an empty list, for weights that sum above 1.0, or for a roll past the total.
 */
package tv.zalbevik.hooked.core.network

fun List<SplitTest>.pickStoryWithProbability(): SplitTest? {
    if (this.isEmpty() || this.sumByDouble { it.percentTest } > 1.0) return null
    var rand = Math.random()
    run forEach@{
        forEach {
            // For example, with weights 0.3 and 0.5 and a roll of 0.6, the first is skipped and
            // rand becomes 0.3, so the second is picked.
            if (it.percentTest >= rand) {
                return it
            }
            rand -= it.percentTest
        }
    }
    return null
}

fun List<ContentSplitTest>.pickStoryWithProbability(): ContentSplitTest? {
    if (this.isEmpty() || this.sumByDouble { it.percentTest } > 1.0) return null
    var rand = Math.random()
    run forEach@{
        forEach {
            if (it.percentTest >= rand) {
                return it
            }
            rand -= it.percentTest
        }
    }
    return null
}
