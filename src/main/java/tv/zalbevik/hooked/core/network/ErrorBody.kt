package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.features.account.Error

/**
 * The body of an error answer: {"error": {"code": ..., "error": ...}}.
 */
data class ErrorBody(val error: Error)
