/*
 * Feeds Story items into a staggered-grid RecyclerView, where the story type drives both layout
 * and binding. Type 2 inflates a loading cell and other types a cover cell, and type 1 cells get a
 * cover image, title and author. Tapping a cell moves the tapped story into the order-id-0 slot
 * when needed, deletes the story at order id 1, and opens MainActivity with the story's id and
 * grid position. Click handling lives in the view holder and reads the adapter's list through the
 * enclosing instance.
 */
package tv.zalbevik.hooked.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.activities.MainActivity;
import tv.zalbevik.hooked.helpers.MiscHelper;
import tv.zalbevik.hooked.helpers.StoryHelper;
import tv.zalbevik.hooked.helpers.UiHelper;
import tv.zalbevik.hooked.models.Story;

// This is an adapter for the RecyclerView the Stories get shown in.
public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.MasonryView> {
    private List<Story> itemsArrayList;

    private Context context;

    // Assign array and context variables from outside.
    public StoriesAdapter(Context context, ArrayList<Story> itemsArrayList) {
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public int getItemViewType(int position){
        // The story type doubles as the RecyclerView view type, so it decides which layout
        // onCreateViewHolder inflates.
        return itemsArrayList.get(position).getType();
    }

    @Override
    public MasonryView onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Default: inflate normal article view
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item, parent, false);

        // Type assignment - perform special layouting
        switch (viewType) {
            // Type: Loading
            case 2:
                // Overwrite default: inflate loading view.
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_loading, parent, false);
                // Any view type other than 2 keeps the grid_item layout inflated above.
                break;
        }
        // Type assignment - perform special layouting done.

        return new MasonryView(v);
    }

    @Override
    public void onBindViewHolder(MasonryView holder, int position) {
        if (itemsArrayList.get(position).getType() == 1) {
            // Glide loads the cover asynchronously, shows the spinner until done, caches both
            // source and result on disk, and resizes to 400 by 400 pixels.
            String url = itemsArrayList.get(position).getUrl();
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.loading_spinner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(400, 400);
            Glide.with(context)
                    .load(url)
                    .apply(requestOptions)
                    .into(holder.imageView);
            // Only type 1 items fill the title and author; every other type goes to the else
            // branch.
            holder.textView.setText(itemsArrayList.get(position).getSeriesTitle());
            holder.textAuthor.setText(itemsArrayList.get(position).getAuthor());
        } else {
            // Loading view: span the full row at a fixed size.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The match-parent sizes passed to the constructor are overwritten below, so the cell
            // ends up 90 by 90 pixels.
            layoutParams.setFullSpan(true);
            layoutParams.height = 90;
            layoutParams.width = 90;
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return itemsArrayList.size();
    }

    /**
     * Holds the cover image, title and author views of one cell and handles taps on the whole
     * cell.
     */
    class MasonryView extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        RoundedImageView imageView;
        TextView textView;
        TextView textAuthor;

        public MasonryView(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (RoundedImageView) itemView.findViewById(R.id.discoverCoverImg);
            textView = (TextView) itemView.findViewById(R.id.discoverCoverTitle);
            textAuthor = (TextView) itemView.findViewById(R.id.discoverCoverAuthor);
            // findViewById returns null when the inflated layout has no such view, so spacing is
            // only set when the author view exists.
            if(textAuthor != null) {
                // Letter spacing exists from API 21; older devices widen the text horizontally by
                // 20% instead.
                if (Build.VERSION.SDK_INT >= 21) {
                    textAuthor.setLetterSpacing(0.1f);
                } else {
                    textAuthor.setTextScaleX(1.2f);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Flag that the story should be reloaded.
            StoryHelper.storyReload = true;

            // The layout position indexes the adapter's list directly.
            int adapterPosition = getLayoutPosition();
            Story currentStory = Story.getCurrentStory();
            Story story = itemsArrayList.get(adapterPosition);
            if (story != null) {
                // Replace the currently active story unless it is the same story in a series.
                if (currentStory == null || story.getObjectId() == null || currentStory.getObjectId() == null
                        || !story.getObjectId().equals(currentStory.getObjectId()) || currentStory.getSeriesIdentifier() == null || currentStory.getSeriesIdentifier().isEmpty()) {
                    // Reached unless the tapped story has the same object id as the current one
                    // and the current story has a non-empty series identifier. No current story or
                    // a null id on either side always forces the replacement, so tapping the
                    // already active story of a series leaves slot 0 as it is.
                    Story.deleteStoryByOrderId(0, context);
                    story.setOrderId(0);
                    story.save();
                }

                // Delete the story stored with order id 1.
                Story.deleteStoryByOrderId(1, context);

                // Start main activity and load story.
                MiscHelper.debug("Story id: " + story.getObjectId());

                // The reload flag and the slot changes above are all done before MainActivity
                // starts, with the story's id and its grid index as extras.
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("storyId", story.getObjectId());
                intent.putExtra("storiesIndex", adapterPosition);

                context.startActivity(intent);

                // Applies the fade transition through the activity held in UiHelper rather than
                // through the adapter's context.
                UiHelper.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }
}
