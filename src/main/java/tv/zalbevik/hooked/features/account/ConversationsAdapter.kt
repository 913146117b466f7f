/*
 * Adapts a fixed list of conversations to a RecyclerView, inflating an item_conversation per row.
 * ConversationViewHolder binds each item with the shared select callback.
 */
package tv.zalbevik.hooked.features.account

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.Conversation

/**
 * Both values are fixed at construction and the adapter has no way to change them, so showing
 * different conversations takes a new adapter.
 */
class ConversationsAdapter(
    val conversations: List<Conversation>,
    val select: (Conversation) -> Unit
) : RecyclerView.Adapter<ConversationViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ConversationViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
        return ConversationViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: ConversationViewHolder,
        position: Int
    ) {
        holder.bind(conversations[position], select)
    }

    override fun getItemCount(): Int {
        return conversations.size
    }
}
