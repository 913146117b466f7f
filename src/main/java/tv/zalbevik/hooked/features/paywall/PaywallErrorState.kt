/*
 * Error state whose two string resources become a dialog that leaves the paywall open.
 */
package tv.zalbevik.hooked.features.paywall

import androidx.annotation.StringRes

internal data class PaywallErrorState(
    @StringRes val titleId: Int,
    @StringRes val messageId: Int
) : PaywallState()
