/*
 * Maps each notification type to the property name string it carries.
 */
package tv.zalbevik.hooked.features.notifications

enum class NotificationType(val propertyName: String) {
    TIMER("times_up"),
    NEXT_DAY("24_hour"),
    NEXT_WEEK("7_days"),
    PUSH("push"),
    CHATBOT("chatbot"),
}
