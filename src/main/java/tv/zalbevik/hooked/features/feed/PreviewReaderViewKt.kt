/*
 * Declares a file-private smooth-scroll timing constant of 100.
 */
package tv.zalbevik.hooked.features.feed

private const val FIXED_TIME_FOR_SMOOTH_SCROLL = 100
