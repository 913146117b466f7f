/*
 * Holds a user's subscription state and decides whether access continues.
 */
package tv.zalbevik.hooked.features.authentication

import android.util.Log
import java.util.Date

data class SubscriptionStatus(
    val userId: String,
    val status: Status,
    val expirationDate: Date,
    val plan: Plan
) {
    /**
     * ACTIVE wins without a date check; NOT_SUBSCRIBED and EXPIRED always give false, even with a
     * future expiration.
     */
    fun isStillActive(): Boolean {
        Log.d("SubscriptionStatus", "status: $status")
        if (status == Status.ACTIVE)
            return true

        val today = Date()
        Log.d("SubscriptionStatus", "today:$today expiration:$expirationDate")

        // A canceled subscription stays active until its expiration date
        return if(status == Status.CANCELED) {
            // Strict comparison: an expiration equal to now counts as lapsed.
            expirationDate.after(today)
        }
        else false
    }
}
