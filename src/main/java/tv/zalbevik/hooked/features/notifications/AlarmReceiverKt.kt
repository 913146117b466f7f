/*
 * Shared constants for the alarm notifications: the intent actions AlarmReceiver switches on, the
 * extra key carrying a story title, and notification channel ids.
 */
@file:JvmName("AlarmReceiverKt")

package tv.zalbevik.hooked.features.notifications

const val STORY_TITLE_EXTRA = "StoryTitle"
const val TIMER_ACTION = "tv.zalbevik.hooked.TIMER"
const val NEXT_WEEK_ACTION = "tv.zalbevik.hooked.NEXTWEEK"
const val NEXT_DAY_ACTION = "tv.zalbevik.hooked.NEXTDAY"

const val RE_ENGAGE_CHANNEL = "ReEngageChannel"
const val TIMER_CHANNEL = "TimerChannel"
const val PUSH_CHANNEL = "PushChannel"
