/*
 * Wraps an Installation; handleInstallation reads each create and retrieve result through this
 * field.
 */
package tv.zalbevik.hooked.features.authentication

data class InstallationResponse(
    val installation: Installation
)
