/*
 * Drives HomeActivity's account tab: stories saved for later, email sign-up with its GDPR answers,
 * logging out and back in, a cancelled Facebook sign-in, a malformed email, language and privacy
 * settings, and help. account() selects the tab and waits until the settings button is shown with
 * no progress overlay. top() and click() find and tap views in the newest shown fragment, since
 * several stacked fragments can hold the same id. settings() opens the settings until their
 * sign-in or log-out entry carries the wanted label. emailScreen() builds the email screen and
 * keeps its intent in started so its result can be handed back to the home screen.
 */
package tv.zalbevik.hooked.features.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.activities.HelpActivity
import tv.zalbevik.hooked.activities.LanguagesActivity
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.initialization.SplashActivity
import tv.zalbevik.hooked.models.Language
import java.time.Duration

class AccountTest : StandInTest() {

    private fun HomeActivity.account() {
        findViewById<BottomNavigationView>(R.id.homeNavigation).selectedItemId = R.id.account
        await { findViewById<View>(R.id.settingsBtn)?.isShown == true && !findViewById<View>(R.id.progressOverlay).isShown }
    }

    /** The view of this id in the newest fragment showing one. */
    private fun HomeActivity.top(id: Int): View? =
        supportFragmentManager.fragments.reversed().mapNotNull { it.view?.findViewById<View>(id) }.firstOrNull { it.isShown }

    private fun HomeActivity.click(id: Int) {
        await { top(id) != null }
        top(id)!!.performClick()
    }

    /** The last email screen that sign-in started. */
    private var started: Intent? = null

    /** Opens settings once the profile has settled and they offer [label] (sign in or log out), and taps it. */
    private fun HomeActivity.settings(label: Int) {
        await {
            val logout = top(R.id.logout) as TextView?
            // One tap, then time for the settings to open before looking again.
            if (logout == null) top(R.id.settingsBtn)?.performClick()?.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
            // The entry reads sign_up_login while signed out and settingslogout while signed in,
            // so the label picks the state the test waits for.
            logout?.text == getString(label)
        }
        click(R.id.logout)
    }

    /** The email screen that sign-in starts, with this email entered and sent on. */
    private fun HomeActivity.emailScreen(email: String): EmailSignUpActivity {
        settings(R.string.sign_up_login)
        click(R.id.emailBtn)
        // peekNextStartedActivityForResult leaves the intent in place; keeping it in started lets
        // receiveResult later address the same request.
        await { shadowOf(this).peekNextStartedActivityForResult()?.intent?.also { started = it } != null }
        return Robolectric.buildActivity(EmailSignUpActivity::class.java, started).setup().get().apply {
            findViewById<EditText>(R.id.emailInput).setText(email)
            findViewById<View>(R.id.nextBtn).performClick()
        }
    }

    private fun EmailSignUpActivity.password(password: String) {
        await { findViewById<View>(R.id.passwordInput)?.isShown == true }
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<View>(R.id.nextBtn).performClick()
    }

    @Test
    fun aSavedStoryIsListedForLaterAndRemovingItRemovesItOnTheStandIn() {
        val activity = home()
        // The saved story is added to the user's record before the tab opens, so the list loads it
        // from there.
        user().add("savedStories", JsonArray().apply { add("s1") })
        activity.account()
        val later = activity.findViewById<RecyclerView>(R.id.laterList)
        await { later.childCount == 1 }
        // See all lists them too.
        activity.click(R.id.laterSeeAll)
        await { (activity.top(R.id.listStories) as RecyclerView?)?.adapter?.itemCount == 1 }
        // Back leaves the see-all list and shows the account tab again.
        activity.onBackPressed()
        await { later.isShown }
        later.getChildAt(0).findViewById<View>(R.id.deleteBtn).performClick()
        // Deleting asks for confirmation, accepted with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removal must empty the record's savedStories and show the empty text.
        await { user().getAsJsonArray("savedStories").size() == 0 && activity.findViewById<View>(R.id.emptyTxt).isShown }
    }

    @Test
    fun anUnknownEmailRegistersAfterGdprThenLogsOutAndLogsBackInWithItsPassword() {
        val activity = home()
        activity.account()
        val signUp = activity.emailScreen("mia@example.com")
        signUp.password("secret1")
        assertTrue(signUp.isFinishing)
        // The sign-up result is handed to the home screen as the answer to the request kept in
        // started, which brings up the GDPR sheet.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
            shadowOf(signUp).resultIntent)
        // The GDPR sheet takes an answer: in the EU, not under 16.
        activity.click(R.id.euSwitch)
        // Switching EU on changes the label to yes.
        assertEquals(activity.getString(R.string.yes), (activity.top(R.id.euSitchTxt) as TextView).text)
        activity.click(R.id.doneBtn)
        // The SharedPreferences held by Koin gain userEmail once sign-up is done, and exactly one
        // backend user has an email.
        await { get(SharedPreferences::class.java).contains("userEmail") }
        assertEquals(1, backend.users.values.count { it.has("email") })
        // The profile is shown again once the user's fields are sent (2 s).
        repeat(20) {
            // Twenty rounds advance the main looper 1 s and let 1 s of real time pass for
            // background work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }

        val users = backend.users.size
        activity.settings(R.string.settingslogout)
        // Logging out leaves one more backend user, and the current user has no email; runCatching
        // treats a failing user() as not yet.
        await { backend.users.size == users + 1 && runCatching { !user().has("email") }.getOrDefault(false) }

        // The same email now belongs to an account, so the email screen leads to the password step
        // for login.
        val wrong = activity.emailScreen("mia@example.com")
        wrong.password("wrong-password")
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        // A wrong password shows a dialog and leaves the screen open.
        assertTrue(!wrong.isFinishing)
        wrong.findViewById<View>(R.id.forgotTxt).performClick()
        // The reset answer is a DialogFragment tagged "dialog" whose message argument is
        // password_reset.
        await { (wrong.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.arguments?.getString("message") == wrong.getString(R.string.password_reset) }
        val right = activity.emailScreen("mia@example.com")
        right.password("secret1")
        await { right.isFinishing }
        // Signed in, the account's subscription status is stored.
        await { get(SharedPreferences::class.java).contains("SUBSCRIPTION_STATUS") }
    }

    @Test
    fun facebookSignInReachesTheAppsCallbackWhenTheSdkAnswersCancel() {
        val activity = home()
        activity.account()
        activity.settings(R.string.sign_up_login)
        activity.click(R.id.facebookBtn)
        val login = shadowOf(activity).peekNextStartedActivityForResult().intent
        // Facebook sign-in starts the SDK's FacebookActivity for a result.
        assertEquals(FacebookActivity::class.java.name, login.component!!.className)
        // No Facebook here: the SDK's screen is left without signing in.
        val facebook = Robolectric.buildActivity(FacebookActivity::class.java, login).setup().get()
        // Backing out of the SDK's screen sets RESULT_CANCELED as its result.
        facebook.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).resultCode)
        // The answer reaches the sign-in's callback, which fades its progress overlay out.
        val overlay = activity.supportFragmentManager.findFragmentByTag("SignInFragment")!!.requireView().findViewById<View>(R.id.progressOverlay)
        shadowOf(activity).receiveResult(login, shadowOf(facebook).resultCode, shadowOf(facebook).resultIntent)
        // Right after the result the overlay is still visible, and it reaches GONE only later.
        assertEquals(View.VISIBLE, overlay.visibility)
        await { overlay.visibility == View.GONE }
    }

    @Test
    fun aMalformedEmailIsRefusedBeforeAnyCall() {
        val activity = home()
        activity.account()
        val signUp = activity.emailScreen("not-an-email")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After 500 ms the validity marker is shown and the password field was never added, so the
        // malformed email goes no further.
        assertTrue(signUp.findViewById<View>(R.id.valid).isShown)
        assertTrue(signUp.findViewById<View>(R.id.passwordInput) == null)
    }

    @Test
    fun editSettingsStoreALanguageSentAtTheNextStartAndTheOptOut() {
        val activity = home()
        activity.account()
        activity.click(R.id.settingsBtn)
        activity.click(R.id.settings)
        activity.click(R.id.languageLayout)
        val languages = Robolectric.buildActivity(LanguagesActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = languages.findViewById<ListView>(R.id.listLanguages)
        // Picks the first language whose iso is "fr"; first throws if none matches.
        val french = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Language).iso == "fr" }
        list.performItemClick(null, french, 0)
        // Choosing a language finishes the languages screen.
        assertTrue(languages.isFinishing)
        // Opting out turns the analytics off, now and at the next start. (AppsFlyer takes it at once; Amplitude
        // takes it on its own thread, which the tests of one run share.)
        activity.click(R.id.privacySwitch)
        activity.click(R.id.save)
        assertTrue(AppsFlyerLib.getInstance().isTrackingStopped)
        // A fresh SplashActivity start sends the stored language, so the server user's
        // preferredLanguage becomes "fr", and tracking remains stopped after that start.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        await { runCatching { user()["preferredLanguage"]?.asString == "fr" }.getOrDefault(false) }
        assertTrue(AppsFlyerLib.getInstance().isTrackingStopped)
    }

    @Test
    fun helpOpensTheFaqPage() {
        val activity = home()
        activity.account()
        activity.click(R.id.settingsBtn)
        activity.click(R.id.help)
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The help screen loads a page under BuildConfig.FAQ_URL followed by "/faq".
        assertTrue(shadowOf(help.findViewById<WebView>(R.id.webPrivacy)).lastLoadedUrl.startsWith(BuildConfig.FAQ_URL + "/faq"))
    }
}
