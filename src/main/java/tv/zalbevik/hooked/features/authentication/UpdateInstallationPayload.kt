package tv.zalbevik.hooked.features.authentication

/**
 * Any change in this class will affect the request/response
 * with the auth service
 */
data class UpdateInstallationPayload(
    val androidId: String,
    val appsFlyerUID: String,
    val deviceToken: String?
)
