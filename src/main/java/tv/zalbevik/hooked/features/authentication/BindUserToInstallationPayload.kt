/*
 * Groups an Android id, an AppsFlyer UID and an optional device token into one value.
 */
package tv.zalbevik.hooked.features.authentication

data class BindUserToInstallationPayload(
    val androidId: String,
    val appsFlyerUID: String,
    val deviceToken: String?
)
