/*
 * Singleton Discover intent that asks for a language change and carries no data.
 */
package tv.zalbevik.hooked.features.discover

object ChangeLanguage : DiscoverIntent()
