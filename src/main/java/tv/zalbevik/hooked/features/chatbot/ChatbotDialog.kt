/*
 * Shows a chatbot invitation as a full-width banner at the top of the screen. createDialog packs
 * the invitation into arguments, and onViewCreated reads them back under the same keys. Tapping
 * the banner passes the values to the host's ChatbotDialogListener and closes the dialog. Swiping
 * closes it without accepting. Every close clears the chatbotDialogData preference and sends a
 * local DISMISS_CHABOT broadcast.
 */
package tv.zalbevik.hooked.features.chatbot

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide

import org.koin.android.ext.android.inject

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.ChatbotDialogListener
import tv.zalbevik.hooked.core.common.SwipeDismissBehavior2
import tv.zalbevik.hooked.core.common.dpToPx

class ChatbotDialog : DialogFragment() {

    /**
     * Set in onAttach from the host context and null before that.
     */
    private var dialogListener: ChatbotDialogListener? = null

    private val preferences: SharedPreferences by inject()
    private val analytics: Analytics by inject()

    companion object {
        // The keys written here must match the ones onViewCreated reads, because each string is
        // read there with a non-null assertion.
        fun createDialog(
            uid: String,
            name: String,
            message: String,
            url: String,
            conversationId: String,
            path: CHAT_PATH,
            type: CHATBOT_NOTIFICATION_TYPE
        ): ChatbotDialog {
            val dialog = ChatbotDialog()
            val bundle = Bundle()
            bundle.putString("message", message)
            bundle.putString("name", name)
            bundle.putString("url", url)
            bundle.putString("id", conversationId)
            bundle.putSerializable("open_path", path)
            bundle.putSerializable(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type, type)
            bundle.putString("identityUid", uid)
            dialog.arguments = bundle

            return dialog
        }
    }

    /**
     * Gravity and size are applied once the dialog window exists, so the banner spans the screen
     * width, takes only its content height and sits at the top.
     */
    override fun onResume() {
        super.onResume()
        dialog!!.window!!.setGravity(Gravity.TOP)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ChatbotDialogListener, or this cast throws a ClassCastException.
        dialogListener = context as ChatbotDialogListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // A transparent window background lets only the inflated layout's own shape show.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.dialog_chatbot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val name = requireArguments().getString("name")!!
        val message = requireArguments().getString("message")!!
        val url = requireArguments().getString("url")!!
        val conversationId = requireArguments().getString("id")!!
        val type = requireArguments().getSerializable(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type) as CHATBOT_NOTIFICATION_TYPE
        val openPath = requireArguments().getSerializable("open_path") as CHAT_PATH
        val identityUid = requireArguments().getString("identityUid")!!

        // The safe calls below skip the margin change when these params are null.
        val layoutParams = requireView().findViewById<ConstraintLayout>(R.id.dialogChatbot).layoutParams as CoordinatorLayout.LayoutParams?

        val padding = if (isLandscape()) {
            64
        } else {
            32
        }

        // Side margins are 64 in landscape and 32 in portrait, each passed through dpToPx.
        layoutParams?.marginEnd = padding.dpToPx(requireContext())
        layoutParams?.marginStart = padding.dpToPx(requireContext())
        requireView().findViewById<ConstraintLayout>(R.id.dialogChatbot).layoutParams = layoutParams

        Log.d("ChatbotDialog", "$name $message $url")

        Glide.with(this)
            .load(url)
            .into(requireView().findViewById<ImageView>(R.id.characterImg))

        requireView().findViewById<TextView>(R.id.characterName).text = name
        requireView().findViewById<TextView>(R.id.messageTxt).text = message

        requireView().findViewById<ConstraintLayout>(R.id.dialogChatbot).setOnClickListener {
            acceptChatbot(identityUid, conversationId, openPath, type)
        }

        val swipeParams = requireView().findViewById<ConstraintLayout>(R.id.dialogChatbot).layoutParams as CoordinatorLayout.LayoutParams
        // The behavior is attached through the layout params, so the parent CoordinatorLayout
        // handles the drag. On dismissal it closes the dialog, which also runs the cleanup.
        val swipeBehavior = SwipeDismissBehavior2<View>()
        swipeBehavior.setSwipeDirection(2)
        swipeBehavior.setListener(object : SwipeDismissBehavior2.OnDismissListener {
            override fun onDragStateChanged(state: Int) {
            }

            override fun onDismiss(view: View) {
                dismiss()
            }
        })
        swipeParams.behavior = swipeBehavior

        // This is recorded each time the view is created, so a recreated view records the alert
        // again.
        analytics.trackChatbotAlertShown(identityUid, type.type)
    }

    private fun isLandscape(): Boolean {
        // A rotation of 90 or 270 degrees from the display's natural orientation counts as
        // landscape.
        return getDisplayRotation() == Surface.ROTATION_270 || getDisplayRotation() == Surface.ROTATION_90
    }

    private fun getDisplayRotation(): Int {
        val wm = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager

        return wm.defaultDisplay.rotation
    }

    private fun acceptChatbot(identityUid: String, id: String, openPath: CHAT_PATH, type: CHATBOT_NOTIFICATION_TYPE) {
        // The listener gets the values before the dialog closes.
        dialogListener?.onAcceptChatbot(identityUid, id, openPath, type)
        dismiss()
    }

    override fun dismiss() {
        super.dismiss()

        // commit writes synchronously, and removing an absent key changes nothing, so repeating it
        // in onDismiss has no further effect.
        preferences.edit().remove("chatbotDialogData").commit()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // This runs before super.onDismiss and also covers closes that bypass dismiss, such as
        // back presses or outside taps.
        preferences.edit().remove("chatbotDialogData").commit()

        broadcastDismissIntent()

        super.onDismiss(dialog)
    }

    private fun broadcastDismissIntent() {
        // Nothing is sent once the fragment has no context.
        context?.let {
            Log.d("Chatbot", "DISMISS dialog")
            val intent = android.content.Intent(DISMISS_CHABOT)
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }
}
