package tv.zalbevik.hooked.features.notifications

/**
 * Renaming these constants is local, but changing a string value breaks every payload or extra
 * that uses the old key.
 */
internal const val TITLE_KEY = "title"
internal const val MESSAGE_KEY = "message"
internal const val PUSH_ID = "push_id"
internal const val DATA = "data"
internal const val PUSH_INTENT = "pushIntent"
internal const val PUSH_UID = "pushUID"
internal const val CONVERSATION_ID = "conversationId"
internal const val ACTION_NAME_KEY = "actionName"
internal const val ACTION_URL_KEY = "actionURL"
internal const val MESSAGE_NUMBER = "message_number"
internal const val REFRESH_INTENT = "refreshIntent"
internal const val PICTURE_URL = "pictureURL"
internal const val TYPE_KEY = "type"
internal const val TIME = "time"
/**
 * The value is "actionableURL", so match on that string, not on the constant's name.
 */
internal const val ACTIONNABLE_TYPE = "actionableURL"
internal const val CHARACTER_NAME = "characterName"
