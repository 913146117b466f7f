/*
 * Common RecyclerView holder supertype shared by every story reader row type.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ReaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
