/*
 * Sign-up methods, each paired with a capitalized label string.
 */
package tv.zalbevik.hooked.analytics

enum class SignupType(val type: String) {
    FACEBOOK("Facebook"), EMAIL("Email")
}
