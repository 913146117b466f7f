/*
 * Profile intent carrying a library type, answered with OpenBrowseScreen for that type.
 */
package tv.zalbevik.hooked.features.account

data class SeeAll(val type: LibraryType): ProfileIntent()
