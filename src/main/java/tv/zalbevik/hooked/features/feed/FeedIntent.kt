/*
 * Sealed root of every user intent the feed screen can send.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.Intent

sealed class FeedIntent : Intent
