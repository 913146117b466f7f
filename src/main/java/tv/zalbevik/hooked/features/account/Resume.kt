/*
 * Singleton profile intent; the view model answers it with Refresh.
 */
package tv.zalbevik.hooked.features.account

object Resume : ProfileIntent()
