package tv.zalbevik.hooked.analytics

/**
 * Written in snake_case like the property keys below, not in the PascalCase of the event names
 * that follow.
 */
private const val FTUX_MOOD_CHOICE = "ftux_mood_choice"

/**
 * Event names in PascalCase. Being private top-level constants, they can be referred to only from
 * this file.
 */
private const val SUBSCRIPTION_RENEWAL_EVENT = "SubscriptionRenewal"
private const val SUBSCRIBE_INITIATED_EVENT = "SubscribeInitiated"
private const val SUBSCRIBE_COMPLETED_EVENT = "SubscribeCompleted"
private const val SIGN_UP_COMPLETED_EVENT = "SignupCompleted"
private const val STORY_COMPLETED_EVENT = "StoryCompleted"
private const val STORY_STARTED_EVENT = "StoryStarted"
private const val LOGIN_INITIATED_EVENT = "LoginInitiated"
private const val LOGIN_COMPLETED_EVENT = "LoginCompleted"
private const val LOGIN_CANCELED_EVENT = "LoginCanceled"
private const val APP_INSTALLED_EVENT = "AppInstalled"
private const val APP_LAUNCHED_EVENT = "AppLaunched"

private const val AUDIO_STORY_STARTED_EVENT = "AudioStoryStarted"
/**
 * These hold PascalCase event names like the ones above, even though their constant names lack the
 * _EVENT suffix.
 */
private const val AUDIO_STORY_PLAYED = "AudioStoryPlayed"
private const val AUDIO_STORY_PAUSED = "AudioStoryPaused"
private const val AUDIO_STORY_STOPPED = "AudioStoryStopped"

private const val NEW_USER_HORROR = "NewUserHorror"
private const val NEW_USER_ROMANCE = "NewUserRomance"

private const val SEQUENCE_TEST = "SequenceTest"
private const val STORY_TEST = "StoryTest"

private const val GENRE_NEXT_UP_SHOWN = "GenreNextUpShown"
private const val GENRE_NEXT_UP_FOLLOWED = "GenreNextUpFollowed"

/**
 * Property keys in snake_case, set apart from the event names above.
 */
private const val REVENUE = "revenue"
private const val CURRENCY = "currency"
private const val GENRE = "genre"
private const val SOURCE = "source"
private const val ORIENTATION = "orientation"
private const val NUMBER_FREE_STORIES = "num_free_stories"
private const val NUMBER_STORIES_READ = "num_stories_read"
private const val STORY_ID = "story_id"
private const val USER = "user"
private const val ERROR = "error"
private const val USER_DAYS = "user_days"

private const val AUDIO_ON = "audio_on"
private const val SUBSCRIPTION_TYPE = "subscription_type"
private const val PAYWALL_TYPE = "paywall_type"
private const val RENEWAL_PERIOD = "renewal_period"
private const val INSTALL_DATE = "install_date"
