/*
 * Maps three test categories to the lowercase strings feature, content and insight.
 */
package tv.zalbevik.hooked.core.network

enum class TestType(val type: String) {
    FEATURE("feature"),
    CONTENT("content"),
    INSIGHT("insight")
}
