/*
 * Declares a file-private constant for a fixed smooth-scroll time.
 */
package tv.zalbevik.hooked.features.story

private const val FIXED_TIME_FOR_SMOOTH_SCROLL = 100
