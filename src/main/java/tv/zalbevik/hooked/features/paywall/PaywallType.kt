/*
 * Names where a paywall is shown, each paired with a fixed string name, such as "video_exit" for
 * EXIT.
 */
package tv.zalbevik.hooked.features.paywall

enum class PaywallType(val propertyName: String) {
    TIMER("timer"),
    VIDEO("video"),
    IMAGES("images"),
    AUDIO("audio"),
    EXIT("video_exit"),
    LAUNCH("launch"),
    SKIP_ADS("skip_ads"),
    FORWARD("fast_forward"),
    RESTRICTED_CONTENT("restricted_content")
}
