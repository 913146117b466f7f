/*
 * Combines a required id, date, story and user; time, completion and messageIndex default to null.
 */
package tv.zalbevik.hooked.core.network

data class PublisherParams(
    val id: String,
    val date: String,
    val time: Int? = null,
    val completion: Double? = null,
    val messageIndex: Int? = null,
    val story: PublisherStory,
    val user: PublisherUser
)
