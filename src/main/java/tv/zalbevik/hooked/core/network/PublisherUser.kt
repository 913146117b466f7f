/*
 * Describes a user with a test list, language, country and install date; application and platform
 * default to "hooked" and "android".
 */
package tv.zalbevik.hooked.core.network

data class PublisherUser(
    val userId: String,
    val application: String = "hooked",
    val tests: ArrayList<Test>,
    val language: String,
    val country: String,
    val installDate: String,
    val platform: String = "android"
)
