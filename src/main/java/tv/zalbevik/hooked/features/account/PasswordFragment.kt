/*
 * Shows a password screen in create or enter mode, chosen by the bundle that one of the two
 * companion factories builds. onViewCreated reads the email and the mode, sets the texts, and
 * wires up the next button, the back button, a text watcher and the forgot-password link. A
 * password counts as valid once it has at least six characters. The watcher clears any error and
 * recolours the next button as the typed length crosses that limit. In create mode a valid
 * password goes back to the hosting activity as a result with the email; in enter mode it goes to
 * the activity's SignUpListener.
 */
package tv.zalbevik.hooked.features.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.isVisible
import tv.zalbevik.hooked.core.common.show

/**
 * Bundle key for the mode; both factories store CREATE_PASSWORD or ENTER_PASSWORD under it.
 */
const val PASSWORD_TYPE = "password_type"
const val CREATE_PASSWORD = "create"
const val ENTER_PASSWORD = "enter"

class PasswordFragment : Fragment() {


    /**
     * Set in onAttach by casting the host context, so the cast throws if the host does not
     * implement SignUpListener.
     */
    private var signupListener: SignUpListener? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_password_signup, container, false)
    }

    companion object {
        /**
         * Create mode hides the forgot link, and a valid password finishes the activity with
         * RESULT_OK and the email and password as extras.
         */
        fun createPassword(email: String): Fragment {
            val fragment = PasswordFragment()
            val bundle = Bundle()
            bundle.putString("email", email)
            bundle.putString(PASSWORD_TYPE, CREATE_PASSWORD)
            fragment.arguments = bundle
            return fragment
        }

        fun enterPassword(email: String): Fragment {
            val fragment = PasswordFragment()
            val bundle = Bundle()
            bundle.putString("email", email)
            bundle.putString(PASSWORD_TYPE, ENTER_PASSWORD)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        signupListener = context as SignUpListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the fragment was built without an email argument; both factories set
        // one.
        val email = requireArguments().getString("email")!!
        val passwordType = requireArguments().getString(PASSWORD_TYPE)

        // A mode value other than the two constants keeps the layout's default texts, and a valid
        // password then does nothing on next.
        if (passwordType == CREATE_PASSWORD) {
            requireView().findViewById<View>(R.id.forgotTxt).hide()
            requireView().findViewById<TextView>(R.id.title).setText(R.string.welcome)
            requireView().findViewById<TextView>(R.id.password).setText(R.string.create_password)
        } else if (passwordType == ENTER_PASSWORD) {
            requireView().findViewById<View>(R.id.forgotTxt).show()
            requireView().findViewById<TextView>(R.id.title).setText(R.string.welcome_back)
            requireView().findViewById<TextView>(R.id.password).setText(R.string.login_password_password_placeholder)
        }

        requireView().findViewById<ConstraintLayout>(R.id.nextBtn)
            .setOnClickListener { view ->
                val password = requireView().findViewById<EditText>(R.id.passwordInput).text
                if (isPasswordValid(password)) {
                    if (passwordType == CREATE_PASSWORD) {
                        // The password is copied out of the Editable as a String, and the email is
                        // the one read when the view was created.
                        val intent = Intent()
                        intent.putExtra("password", password.toString())
                        intent.putExtra("email", email)
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                    } else if (passwordType == ENTER_PASSWORD) {
                        signupListener?.loginWithEmail(password.toString())
                    }
                } else {
                    showInvalidPassWord()
                }
            }

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener { view ->
            activity?.onBackPressed()
        }

        requireView().findViewById<EditText>(R.id.passwordInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every edit first clears any error state, then colours the button: at 5 characters it
            // stays gray, and the 6th turns it blue.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hideInvalidPassword()
                if (isPasswordValid(s)) {
                    showBlueNextButton()
                } else {
                    showGrayNextButton()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        requireView().findViewById<TextView>(R.id.forgotTxt).setOnClickListener { view ->
            signupListener?.resetPassword()
        }

    }

    /**
     * Null counts as length 0, so null or fewer than six characters is invalid; "abcdef" passes.
     */
    private fun isPasswordValid(s: CharSequence?): Boolean {
        return (s?.length
            ?: 0) >= 6
    }

    private fun showBlueNextButton() {
        requireView().findViewById<ConstraintLayout>(R.id.nextBtn).setBackgroundResource(R.drawable.blue_circle)
    }

    private fun showGrayNextButton() {
        requireView().findViewById<ConstraintLayout>(R.id.nextBtn).setBackgroundResource(R.drawable.gray_circle)
    }

    /**
     * Shows the error view and tints the input's background red; the tint is skipped when the
     * fragment has no context.
     */
    private fun showInvalidPassWord() {
        requireView().findViewById<View>(R.id.valid).show()
        context?.let {
            val red = ContextCompat.getColor(it, R.color.hooked_red)
            val colorStateList = ColorStateList.valueOf(red)
            ViewCompat.setBackgroundTintList(requireView().findViewById<View>(R.id.passwordInput), colorStateList)
        }
    }

    /**
     * Acts only while the error view is visible, so normal typing does not reset the tint to blue
     * on every keystroke.
     */
    private fun hideInvalidPassword() {
        if (requireView().findViewById<View>(R.id.valid).isVisible()) {
            requireView().findViewById<View>(R.id.valid).hide()
            context?.let {
                val blue = ContextCompat.getColor(it, R.color.hooked_blue)
                val colorStateList = ColorStateList.valueOf(blue)
                ViewCompat.setBackgroundTintList(requireView().findViewById<View>(R.id.passwordInput), colorStateList)
            }
        }
    }
}
