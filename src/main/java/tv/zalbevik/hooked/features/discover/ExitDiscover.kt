/*
 * Intent for leaving discover; the view model answers with Ignore.
 */
package tv.zalbevik.hooked.features.discover

object ExitDiscover : DiscoverIntent()
