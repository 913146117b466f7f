/*
 * Shows a centred dialog with an optional title, a message whose links can be tapped, and an OK
 * button that dismisses it. createDialog stores the message and title in the fragment arguments.
 * onCreateView makes the window background transparent and inflates the layout. onViewCreated
 * copies the arguments into the views, and onResume then sets the window to 288 dp wide, content
 * height and centre gravity.
 */
package tv.zalbevik.hooked.core

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizingButton
import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.common.show

class HookedDialog : DialogFragment() {

    companion object {

        /**
         * Values go into the arguments Bundle rather than constructor parameters, so the framework
         * can recreate the fragment with them; a null title is stored as null and later skips the
         * title view.
         */
        fun createDialog(message: String, title: String? = null): HookedDialog {
            //create the dialog
            val dialog = HookedDialog()
            //create a bundle to keep track of the data
            val bundle = Bundle()
            //put your data
            bundle.putString("message", message)
            bundle.putString("title", title)
            //set it as the argument to the dialog
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onResume() {
        super.onResume()
        // Size and gravity are applied here because the dialog window exists by now; each !!
        // throws if the dialog, window or context is absent.
        val window: Window = dialog!!.window!!
        val params: WindowManager.LayoutParams = window.attributes
        params.width = 288.dpToPx(context!!)
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        dialog!!.window!!.attributes = params
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val window: Window = dialog!!.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_hooked, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title view is made visible only when a title argument is present.
        arguments?.getString("title")?.let {
            requireView().findViewById<View>(R.id.titleTxt).show()
            requireView().findViewById<TextView>(R.id.titleTxt).text = it
        }
        requireView().findViewById<TextView>(R.id.messageTxt).text = arguments?.getString("message")
        requireView().findViewById<TextView>(R.id.messageTxt).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<ResizingButton>(R.id.okBtn).setOnClickListener { dismiss() }
    }
}
