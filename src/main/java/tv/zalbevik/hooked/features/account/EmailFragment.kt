/*
 * Sign-up step that collects an email address and hands a valid one to the hosting SignUpListener.
 * A text watcher re-checks the trimmed input on every edit, clears any error and colors the next
 * button blue or gray. The next button re-checks on tap. It then either calls verifyEmail or shows
 * the error text with a red underline. Both checks go through MiscHelper.isValidEmail on trimmed
 * text.
 */
package tv.zalbevik.hooked.features.account

import android.content.Context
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
import tv.zalbevik.hooked.helpers.MiscHelper

class EmailFragment : Fragment() {

    private var signupListener: SignUpListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_email_signup, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the attaching context does not implement SignUpListener, so this
        // fragment only works in such a host.
        signupListener = context as SignUpListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ConstraintLayout>(R.id.nextBtn).setOnClickListener {
            // Trimmed, so surrounding spaces neither fail the check nor reach verifyEmail.
            val email = requireView().findViewById<EditText>(R.id.emailInput).text.trim()
            if (email.isValidEmail()) {
                signupListener?.verifyEmail(email.toString())
            } else showInvalidEmail()
        }

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<EditText>(R.id.emailInput).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val email = s?.trim()
                // Any edit clears a shown error before the new text is judged, so the red state
                // lasts only until the next keystroke.
                hideInvalidEmail()
                if (email.isValidEmail()) showBlueNextButton()
                else showGrayNextButton()
            }
        })
    }

    /**
     * A null input is treated as invalid and never reaches MiscHelper.
     */
    private fun CharSequence?.isValidEmail(): Boolean = this != null && MiscHelper.isValidEmail(this)

    /**
     * The red tint is skipped when the fragment is detached and context is null, but the error
     * view is still shown.
     */
    private fun showInvalidEmail() {
        requireView().findViewById<View>(R.id.valid).show()
        context?.let {
            ViewCompat.setBackgroundTintList(
                requireView().findViewById<EditText>(R.id.emailInput),
                ColorStateList.valueOf(ContextCompat.getColor(it, R.color.hooked_red))
            )
        }
    }

    private fun hideInvalidEmail() {
        requireView().findViewById<TextView>(R.id.valid)?.apply {
            // Acts only while the error is visible, so ordinary typing does not keep resetting the
            // tint to blue.
            if (isVisible()) {
                requireView().findViewById<View>(R.id.valid).hide()
                this@EmailFragment.context?.let {
                    ViewCompat.setBackgroundTintList(
                        requireView().findViewById<EditText>(R.id.emailInput),
                        ColorStateList.valueOf(ContextCompat.getColor(it, R.color.hooked_blue))
                    )
                }
            }
        }
    }

    /**
     * The color is only a hint, because the click listener re-validates whatever color the button
     * shows.
     */
    private fun showBlueNextButton() {
        requireView().findViewById<ConstraintLayout>(R.id.nextBtn)
            ?.setBackgroundResource(R.drawable.blue_circle)
    }

    private fun showGrayNextButton() {
        requireView().findViewById<ConstraintLayout>(R.id.nextBtn)
            ?.setBackgroundResource(R.drawable.gray_circle)
    }
}
