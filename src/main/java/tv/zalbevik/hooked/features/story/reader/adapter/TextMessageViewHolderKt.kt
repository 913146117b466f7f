/*
 * Bias constants for this module: 1 means fully right, and 0 means fully left.
 */
@file:JvmName("TextMessageViewHolderKt")

package tv.zalbevik.hooked.features.story.reader.adapter

internal const val FULL_RIGHT_BIAS = 1f
internal const val FULL_LEFT_BIAS = 0f
