/*
 * Builds each row of a search result list from a Story: its title, an optional episode label, the
 * author, a cover image loaded by Glide and a media badge. The adapter keeps the same list it
 * hands to ArrayAdapter, and getView reads a story from it by position. A fresh row is inflated on
 * every call and returned even when the position is past the list's end, in which case it keeps
 * the layout's default contents.
 */
package tv.zalbevik.hooked.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.models.Story;

public class SearchAdapter extends ArrayAdapter<Story> {
    private Context context;
    private List<Story> itemsArrayList;

    public SearchAdapter(Context context, ArrayList<Story> itemsArrayList) {
        super(context, R.layout.search_row, itemsArrayList);

        this.context = context;
        this.itemsArrayList = itemsArrayList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View rowView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowView = inflater.inflate(R.layout.search_row, parent, false);

        // Guards the get(position) call; a position past the list's end skips all binding below.
        if(itemsArrayList.size() > 0 && itemsArrayList.size() > position) {
            Story story = itemsArrayList.get(position);

            TextView storyTitle = (TextView) rowView.findViewById(R.id.storyTitle);
            storyTitle.setText(story.getSeriesTitle());

            // The part label is filled only for episodic stories; for other stories storyPart
            // keeps whatever the layout defines.
            if (story.isEpisodical()) {
                TextView storyPart = (TextView) rowView.findViewById(R.id.storyPart);
                storyPart.setText(context.getString(R.string.episode_part,story.getEpisodeIndex()));
            }


            TextView storyAuthor = (TextView) rowView.findViewById(R.id.storyAuthor);
            storyAuthor.setText(story.getAuthor());

            ImageView imageView = (ImageView) rowView.findViewById(R.id.storyCover);

            // A non-null thumbnail replaces the story URL as the image source.
            String img = story.getUrl();

            if (story.getThumbnail() != null) {
                img = story.getThumbnail();
            }

            // Glide shows app_icon until the image arrives, crops it to fill the view and caches
            // both the source and the resized result on disk.
            RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.app_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(context).load(img).apply(options).into(imageView);

            TextView mediaBadge = (TextView) rowView.findViewById(R.id.mediaBadge);
            // Video takes precedence, so a story with both video and an audio URL shows only the
            // video badge; with neither, the badge is removed from layout.
            if (story.isVideoExists()) {
                mediaBadge.setVisibility(View.VISIBLE);
                mediaBadge.setText("video");
                mediaBadge.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context, R.drawable.video_badge_search),
                        null,
                        null,
                        null
                );
            } else if (story.getAudioSoundFileUrl() != null) {
                mediaBadge.setVisibility(View.VISIBLE);
                mediaBadge.setText("audio");
                mediaBadge.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(context, R.drawable.audio_badge_search),
                    null,
                    null,
                    null
                );
            } else {
                mediaBadge.setVisibility(View.GONE);
            }
        }

            return rowView;
    }
}
