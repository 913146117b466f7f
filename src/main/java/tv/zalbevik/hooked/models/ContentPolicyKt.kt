/*
 * Decides whether a Story may be played: access is granted if ConfigHelper reports a subscription,
 * the story is not subscriber-restricted, or a stored subscription status is still active.
 */
@file:JvmName("ContentPolicyKt")

package tv.zalbevik.hooked.models

import android.content.SharedPreferences

import com.google.gson.Gson

import tv.zalbevik.hooked.features.authentication.SubscriptionStatus
import tv.zalbevik.hooked.helpers.ConfigHelper

fun Story.canAccessContent(preferences: SharedPreferences): Boolean {
    // A story with no content policy counts as unrestricted.
    val isSubscriberRestricted = contentPolicy?.subscriberRestricted ?: false

    // The status is stored as JSON under SUBSCRIPTION_STATUS, and a missing entry counts as
    // inactive.
    val isStillActive = preferences.getString("SUBSCRIPTION_STATUS", null)?.let {
        Gson().fromJson(it, SubscriptionStatus::class.java).isStillActive()
    } ?: false

    return ConfigHelper.checkIfUserSubscribed() || !isSubscriberRestricted || isStillActive
}
