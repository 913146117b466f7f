/*
 * Checks NewStory.canAccessContent: stories are parsed by Gson with a contentPolicy whose
 * subscriberRestricted flag varies. Unrestricted stories always open; restricted ones open only
 * with a subscription stored through ConfigHelper or a SUBSCRIPTION_STATUS entry in the "hooked"
 * preferences. After each test the subscription is removed and stopKoin clears Koin's global
 * context, so neither is left for the next test.
 */
package tv.zalbevik.hooked.core.network

import android.content.Context
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.stopKoin
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.zalbevik.hooked.helpers.ConfigHelper

@RunWith(RobolectricTestRunner::class)
class NewStoryAccessTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)

    private fun story(restricted: Boolean) = Gson().fromJson(
        """{"id": "s2", "uid": "night-shift-2", "contentPolicy": {"publisher": "Hooked", "description": "", "subscriberRestricted": $restricted}}""",
        NewStory::class.java
    )

    @After
    fun unsubscribe() {
        ConfigHelper.unSubscribe(context)
        stopKoin()
    }

    @Test
    fun restrictedStoryOpensOnlyWithAStoredSubscription() {
        assertTrue(story(restricted = false).canAccessContent(preferences))
        assertFalse(story(restricted = true).canAccessContent(preferences))

        // A null subscription is refused and grants nothing.
        assertFalse(ConfigHelper.setSubscription(null, context))
        assertFalse(story(restricted = true).canAccessContent(preferences))

        // A stored subscription opens the restricted story; unSubscribe takes that away again.
        assertTrue(ConfigHelper.setSubscription("orwell.monthly", context))
        assertTrue(story(restricted = true).canAccessContent(preferences))
        ConfigHelper.unSubscribe(context)
        assertFalse(story(restricted = true).canAccessContent(preferences))
    }

    @Test
    fun activeSubscriptionStatusFromTheServerOpensRestrictedStories() {
        // A CANCELED status whose expirationDate still lies ahead counts as access, so the status
        // alone is not what decides.
        preferences.edit().putString("SUBSCRIPTION_STATUS",
            """{"userId": "u", "status": "CANCELED", "expirationDate": "2999-01-01T00:00:00Z", "plan": {"price": 1, "currency": "USD", "interval": "month", "intervalCount": 1}}""").commit()
        assertTrue(story(restricted = true).canAccessContent(preferences))
        // commit writes synchronously, so the entry is gone before the next test reads the same
        // preferences.
        preferences.edit().remove("SUBSCRIPTION_STATUS").commit()
    }
}
