package tv.zalbevik.hooked.features.story

/**
 * Keys for extras handed between screens; renaming one breaks senders still using the old string.
 */
const val STORY_OBJECT_ID_EXTRA = "storyId"
const val STORY_SERIES_IDENTIFIER = "seriesId"
const val NAVIGATION_CONTEXT = "navigationContext"
const val FROM_NOTIFICATION = "notification"
const val FTUX = "ftux"
const val STORY_TIME = "time"
const val NOTIFICATION_SOURCE = "notificationSource"
const val NOTIFICATION_TYPE = "notificationType"
const val SEQUENCE_CHANNEL = "sequence_channel"
const val SEQUENCE_LANGUAGE = "sequence_language"
const val STORY_UID_EXTRA = "storyUID"
const val PREVIOUS_PORTRAIT = "previous_portrait"
const val STORY_MESSAGE_NUMBER = "messageNumber"
const val STORY_AUTOREAD = "autoRead"
const val STORY_WITH_AUDIO = "withAudio"
const val STORY_FROM_PREVIEW_POSITION = "fromPreviewPosition"
const val STORY_FROM_DISCOVER = "fromDiscover"

/**
 * Request codes must stay distinct so each returned result maps to its caller.
 */
const val PAY_WALL_REQUEST_ACTIVITY = 101
const val RATE_US_REQUEST = 102
const val FEEDBACK_REQUEST = 104
const val SPOTIFY_REQUEST = 105

const val NEW_RELEASE_REQUEST_ACTIVITY = 300
