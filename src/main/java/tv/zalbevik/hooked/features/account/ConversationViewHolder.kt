/*
 * Binds one Conversation row: it loads the character picture through the row's
 * ResizeClickableConstraintLayout, shows the character's name and forwards taps to the select
 * callback. Completed conversations are dimmed, while open ones get full opacity and a blue
 * border.
 */
package tv.zalbevik.hooked.features.account

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.network.Conversation

class ConversationViewHolder (itemView: View): RecyclerView.ViewHolder(itemView){
    fun bind(conversation: Conversation, select: (Conversation) -> Unit){
        // The row's root view must be a ResizeClickableConstraintLayout, or this cast throws.
        val layout = itemView as ResizeClickableConstraintLayout
        Log.d("Conversations", conversation.character.pictureUrl.toString())
        layout.loadImage(conversation.character.pictureUrl,
            itemView.findViewById<CircleImageView>(R.id.characterImg)
        )
        itemView.setOnClickListener {
            select(conversation)
        }
        itemView.findViewById<TextView>(R.id.name).text = conversation.character.name
        // Both branches set every styled property because holders are reused for other
        // conversations. A completed row gets a brown-gray name, alpha 0.4 and no border; an open
        // row gets a white name, alpha 1.0 and a blue border dpToPx(2) wide.
        if (conversation.completed){
            itemView.findViewById<TextView>(R.id.name).setTextColor(layout.resources.getColor(R.color.hooked_brown_gray))
            itemView.findViewById<CircleImageView>(R.id.characterImg).alpha = 0.4f
            itemView.findViewById<CircleImageView>(R.id.characterImg).borderWidth = 0
        }
        else {
            itemView.findViewById<TextView>(R.id.name).setTextColor(layout.resources.getColor(R.color.white))
            itemView.findViewById<CircleImageView>(R.id.characterImg).alpha = 1.0f
            itemView.findViewById<CircleImageView>(R.id.characterImg).borderWidth = dpToPx(2, layout.context)
            itemView.findViewById<CircleImageView>(R.id.characterImg).setBorderColor(layout.resources.getColor(R.color.hooked_blue))
        }
    }
}
