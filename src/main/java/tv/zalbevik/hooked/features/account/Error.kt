/*
 * Holds an integer code together with an error string, as a value type.
 */
package tv.zalbevik.hooked.features.account

data class Error(val code: Int, val error: String)
