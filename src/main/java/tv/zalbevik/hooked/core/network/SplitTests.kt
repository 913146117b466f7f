/*
 * Groups split tests into feature, content and insight lists, where content uses ContentSplitTest.
 */
package tv.zalbevik.hooked.core.network

data class SplitTests(
    val feature: List<SplitTest>,
    val content: List<ContentSplitTest>,
    val insight: List<SplitTest>
) {

}
