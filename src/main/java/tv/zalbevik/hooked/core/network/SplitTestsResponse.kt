/*
 * Wraps one SplitTests value as the only field of a response.
 */
package tv.zalbevik.hooked.core.network

data class SplitTestsResponse(val splitTests: SplitTests)
