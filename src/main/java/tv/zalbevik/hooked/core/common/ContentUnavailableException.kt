/*
 * Declares an IOException subtype with no message or cause of its own.
 */
package tv.zalbevik.hooked.core.common

import java.io.IOException

class ContentUnavailableException : IOException()
