/*
 * Makes the blank footer a tap and long-press target that forwards to tapNext and longPressNext,
 * always consuming the long press.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.view.View

class BlankFooterViewHolder(itemView: View) : ReaderViewHolder(itemView) {

    fun bind(listener: ReaderItemListener?) {
        itemView.setOnClickListener { listener?.tapNext() }
        itemView.setOnLongClickListener {
            listener?.longPressNext()
            return@setOnLongClickListener true
        }
    }
}
