/*
 * State that asks the profile screen to open the browse screen for one library type.
 */
package tv.zalbevik.hooked.features.account

data class OpenBrowseScreen(val type: LibraryType) : ProfileState()
