/*
 * Base type for the intents the profile screen sends to its view model.
 */
package tv.zalbevik.hooked.features.account

import tv.zalbevik.hooked.core.Intent

sealed class ProfileIntent: Intent {

}
