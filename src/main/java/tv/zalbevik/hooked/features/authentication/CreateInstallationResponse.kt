/*
 * Holds the objectId and createdAt strings that come back when an installation is created.
 */
package tv.zalbevik.hooked.features.authentication

data class CreateInstallationResponse(val objectId: String, val createdAt: String)
