/*
 * Declares a class with no members, state or behaviour.
 */
package tv.zalbevik.hooked.features.notifications

class NotificationHandler {
}
