/*
 * Subscription states; only ACTIVE and CANCELED can count as still active.
 */
package tv.zalbevik.hooked.features.authentication

enum class Status {
    ACTIVE,
    CANCELED,
    NOT_SUBSCRIBED,
    EXPIRED
}
