/*
 * Covers the older email sign-in path: SignInActivity leads to RegisterChoiceActivity and then to
 * RegisterManuallyActivity, which registers, refuses taken usernames and EU residents under 16,
 * and edits a profile with a photo. RegisterPasswordActivity logs in, refuses a wrong password and
 * sends a reset. Each next screen is built by Robolectric from the intent the previous one
 * started, and the results are checked against backend.users, backend.sessions and the shown
 * dialog text. Parse's current user is cleared before each test, and register() clears it again on
 * each call.
 */
package tv.zalbevik.hooked.activities

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import java.net.URL

/** The old version's email sign-in, started by the host. */
class OldSignInTest : StandInTest() {

    /** Parse keeps its signed-in user for the whole process: each test starts on a device where no one is signed in. */
    @Before
    fun noOneSignedIn() = ParseUser.logOut()

    @Test
    fun signInStartsAnAnonymousUserAndOffersTheChoiceThatLeadsToTheRegistrationForm() {
        // setup() takes the activity through create, start and resume so the sign-in button can be
        // clicked.
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup()
        signIn.get().findViewById<View>(R.id.signInBtn).performClick()
        // The choice screen is built from the intent the sign-in tap started, since Robolectric
        // does not launch it itself.
        val choice = Robolectric.buildActivity(RegisterChoiceActivity::class.java, shadowOf(signIn.get()).nextStartedActivity).setup().get()
        // The user is created in the background, so the session token appears later; the backend's
        // session map must then point that token at the same objectId.
        await { ParseUser.getCurrentUser()?.sessionToken != null }
        assertEquals(ParseUser.getCurrentUser().objectId, backend.sessions[ParseUser.getCurrentUser().sessionToken])
        choice.findViewById<View>(R.id.registerBtn).performClick()
        // The register button's only checked effect is starting RegisterManuallyActivity.
        assertEquals(RegisterManuallyActivity::class.java.name, shadowOf(choice).nextStartedActivity.component?.className)
    }

    /** The registration form, sent from a device where no one is signed in. */
    private fun register(username: String, email: String, eu: Int = R.id.euCitizenNo, under16: Int = R.id.kid_under_16Yes): RegisterManuallyActivity {
        // Logging out here lets a second registration in the same test also be sent with no one
        // signed in, after the first signed its user in.
        ParseUser.logOut()
        val screen = Robolectric.buildActivity(RegisterManuallyActivity::class.java).setup().get()
        // Each pair is a view id and the text typed into it; every registration shares the same
        // names and password.
        for ((id, text) in listOf(R.id.inputFirstName to "Ada", R.id.inputLasttName to "Vale", R.id.inputUsername to username,
                R.id.inputEmail to email, R.id.inputPassword to "secret1")) {
            screen.findViewById<EditText>(id).setText(text)
        }
        // The defaults, not EU and under 16, register; the same under-16 answer from an EU
        // resident is refused in a later test.
        screen.findViewById<RadioButton>(eu).isChecked = true
        screen.findViewById<RadioButton>(under16).isChecked = true
        screen.findViewById<View>(R.id.saveBtn).performClick()
        // The screen is returned so the caller can wait for it to finish on success or read its
        // message on refusal.
        return screen
    }

    @Test
    fun registeringANewUsernameAndEmailCreatesTheUserAndATakenOneIsRefused() {
        val registered = register("miavale", "mia@example.com")
        await { registered.isFinishing }
        assertEquals("mia@example.com", ParseUser.getCurrentUser().email)
        // The backend's record for the new email carries the last name typed in the form.
        assertEquals("Vale", backend.users.values.single { it["email"]?.asString == "mia@example.com" }["lastName"].asString)

        // The username is reused with another email; the server refuses it and no finishing is
        // expected.
        register("miavale", "other@example.com")
        await { shownMessage() == "This username is already taken." }
    }

    @Test
    fun anEuResidentOf16OrOlderRegistersAndOneUnder16IsRefused() {
        val adult = register("liavale", "lia@example.com", R.id.euCitizenYes, R.id.kid_under_16No)
        await { adult.isFinishing }
        register("kitvale", "kit@example.com", R.id.euCitizenYes, R.id.kid_under_16Yes)
        // The message is trimmed before comparing, so whitespace around it does not matter.
        await { shownMessage()?.trim() == "You need to be 16 or older to sign up." }
        // No backend user with the refused email may exist, so the age check stops the
        // registration before any user is stored.
        assertTrue(backend.users.values.none { it["email"]?.asString == "kit@example.com" })
    }

    @Test
    fun anEditedProfileSavesItsNamesAndUploadsThePhoto() {
        val registered = register("zoevale", "zoe@example.com")
        await { registered.isFinishing }
        // The "edit" extra opens the form prefilled from the other extras instead of as a blank
        // registration.
        val edit = Robolectric.buildActivity(RegisterManuallyActivity::class.java, Intent(RuntimeEnvironment.getApplication(), RegisterManuallyActivity::class.java)
            .putExtra("edit", true).putExtra("first_name", "Zoe").putExtra("last_name", "Vale").putExtra("name", "zoevale").putExtra("email", "zoe@example.com")
        ).setup().get()
        edit.findViewById<EditText>(R.id.inputFirstName).setText("Zora")
        // A photo as the camera hands it back.
        edit.findViewById<ImageView>(R.id.profilePictureButton).setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        edit.findViewById<View>(R.id.saveBtn).performClick()
        val user = backend.users.values.single { it["email"]?.asString == "zoe@example.com" }
        // The upload finishes after the save, so the test waits for the user's record to gain
        // profileImageSmall.
        await { user.has("profileImageSmall") }
        assertEquals("Zora", user["firstName"].asString)
        // The photo is the uploaded file.
        assertTrue(URL(user["profileImageSmall"].asJsonObject["url"].asString).readBytes().isNotEmpty())
        // Parse runs a user's saves one after another: saving a name again, unchanged, waits for the app's,
        // whose end would otherwise sign this user in again during the next test.
        ParseUser.getCurrentUser().apply { put("firstName", getString("firstName")!!) }.save()
    }

    @Test
    fun anEmailAccountLogsInWithItsPasswordAWrongOneIsRefusedAndAResetIsSent() {
        // A user is created through the API and given an email and password, so the screen below
        // logs in to an existing account.
        val token = call("/api/app/v4/user", """{"userName": "ada", "password": "ada"}""")["sessionToken"].asString
        call("/api/app/v4/auth/register/email", """{"email": "ada@example.com", "password": "secret1"}""", token)
        val screen = Robolectric.buildActivity(RegisterPasswordActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RegisterPasswordActivity::class.java).putExtra("email", "ada@example.com")
        ).setup().get()
        val password = screen.findViewById<EditText>(R.id.inputPassword)

        password.setText("wrong-password")
        screen.findViewById<View>(R.id.loginBtn).performClick()
        // A wrong password brings the server's error text; the dialog is dismissed so the next
        // step starts without it.
        await { shownMessage() == "invalid email or password" }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        screen.findViewById<View>(R.id.forgotBtn).performClick()
        // The reset confirmation is formatted with the email the screen was opened with.
        await { shownMessage() == screen.getString(R.string.login_password_email_sent, "ada@example.com") }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        password.setText("secret1")
        screen.findViewById<View>(R.id.loginBtn).performClick()
        // The right password finishes the screen and leaves the account's email on Parse's current
        // user.
        await { screen.isFinishing }
        assertEquals("ada@example.com", ParseUser.getCurrentUser().email)
    }
}
