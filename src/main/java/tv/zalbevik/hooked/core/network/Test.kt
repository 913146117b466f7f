/*
 * Records a test's type string, its uid and whether it is enabled.
 */
package tv.zalbevik.hooked.core.network

data class Test(
    val type: String,
    val uid: String,
    val enabled: Boolean
)
