/*
 * Shows a bottom sheet that cannot be cancelled and holds two switches. Each switch sets its label
 * to yes or no, recolours it, and slides it left or right by changing the label's horizontal bias
 * in the layout's constraints. Pressing done calls cantRegister on the listener when both switches
 * are on, and otherwise passes the email, password and accessToken from the arguments to register;
 * the sheet is dismissed either way. The host context must implement RegisterListener.
 */
package tv.zalbevik.hooked.features.account

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizingButton
import tv.zalbevik.hooked.features.RegisterListener

class GDPRBottomSheetFragment : BottomSheetDialogFragment() {

    var registerListener: RegisterListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hard cast throws ClassCastException if the attaching context does not implement
        // RegisterListener.
        registerListener = context as RegisterListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gdpr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments bundle must be set or the !! throws; a missing key yields null, which is
        // passed on to register unchanged.
        val email = arguments!!.getString("email")
        val password = arguments!!.getString("password")
        val accessToken = arguments!!.getString("accessToken")

        requireView().findViewById<Switch>(R.id.euSwitch)
            .setOnCheckedChangeListener { compoundButton, b ->
                if (b) {
                    requireView().findViewById<TextView>(R.id.euSitchTxt).setText(R.string.yes)
                    requireView().findViewById<TextView>(R.id.euSitchTxt)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.hooked_blue))
                    // Checked means bias 0, pinning the label to the left; the unchecked branch
                    // uses bias 1 to pin it right.
                    moveLeft(requireView().findViewById<View>(R.id.euSitchTxt))
                } else {
                    requireView().findViewById<TextView>(R.id.euSitchTxt).setText(R.string.no)
                    requireView().findViewById<TextView>(R.id.euSitchTxt)
                        .setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.hooked_medium_gray)
                        )
                    moveRight(requireView().findViewById<View>(R.id.euSitchTxt))
                }
            }

        requireView().findViewById<Switch>(R.id.ageSwitch)
            .setOnCheckedChangeListener { compoundButton, b ->
                if (b) {
                    requireView().findViewById<TextView>(R.id.ageSitchTxt).setText(R.string.yes)
                    requireView().findViewById<TextView>(R.id.ageSitchTxt)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.hooked_blue))
                    moveLeft(requireView().findViewById<View>(R.id.ageSitchTxt))
                } else {
                    requireView().findViewById<TextView>(R.id.ageSitchTxt).setText(R.string.no)
                    requireView().findViewById<TextView>(R.id.ageSitchTxt)
                        .setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.hooked_medium_gray)
                        )
                    moveRight(requireView().findViewById<View>(R.id.ageSitchTxt))
                }
            }

        requireView().findViewById<ResizingButton>(R.id.doneBtn).setOnClickListener {
            // Register is called only when at least one switch is off; both switches on leads to
            // cantRegister.
            if(requireView().findViewById<Switch>(R.id.euSwitch).isChecked && requireView().findViewById<Switch>(R.id.ageSwitch).isChecked){
                registerListener?.cantRegister()
            }else {
                registerListener?.register(email, password, accessToken)
            }
            // Runs after either branch, so each press of done closes the sheet.
            dismiss()
        }
    }

    private fun moveLeft(view: View) {
        val set = ConstraintSet()
        // Cloning copies the layout's current constraints, so applying the set back changes only
        // this view's bias.
        set.clone(requireView().findViewById<ConstraintLayout>(R.id.gdprLayout))
        set.setHorizontalBias(view.id, 0f)
        set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.gdprLayout))
    }

    private fun moveRight(view: View) {
        val set = ConstraintSet()
        set.clone(requireView().findViewById<ConstraintLayout>(R.id.gdprLayout))
        set.setHorizontalBias(view.id, 1f)
        set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.gdprLayout))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Turning off cancelability and outside touches stops back presses and taps outside the
        // sheet from closing it, so the done button is the way out.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
