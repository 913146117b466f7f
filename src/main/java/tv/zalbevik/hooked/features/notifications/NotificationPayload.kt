/*
 * Holds the parts of a notification: title and message are always present, while type, actionName
 * and actionURL may be null.
 */
package tv.zalbevik.hooked.features.notifications

data class NotificationPayload(
    val title: String,
    val message: String,
    val type: String?,
    val actionName: String?,
    val actionURL: String?
)
