package tv.zalbevik.hooked.core.network

/**
 * The routes of the event-publication service, one per story event.
 */
enum class EventPublisherPath(val path: String) {
    STARTED("/story/started"),
    COMPLETED("/story/completed"),
    PAUSED("/story/paused"),
    UNPAUSED("/story/unpaused"),
    WATCHED("/video/watched")
}
