/*
 * A ProfileIntent case carrying one LibraryType; equality compares that type.
 */
package tv.zalbevik.hooked.features.account

data class GetAllStories(val type: LibraryType) : ProfileIntent()
