/*
 * Builds one list row per Genre, choosing the row layout from the genre's type. Types 1 and 2 get
 * a titled row styled from per-genre resources, type 4 gets a privacy row with white text, and
 * type 3 gets a search row with no text set. A new row is inflated on every call.
 */
package tv.zalbevik.hooked.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.models.Genre;

// This is an adapter for the Genre ListView the Genres get shown in.
public class GenreAdapter extends ArrayAdapter<Genre> {
    private List<Genre> itemsArrayList;

    private Context context;

    public GenreAdapter(Context context, ArrayList<Genre> itemsArrayList) {
        super(context, R.layout.genre_row, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the layout inflater.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Load the Genre Row View and set the Genre Background and Genre Text.
        View rowView = inflater.inflate(R.layout.genre_row, parent, false);

        // Types 1 and 2 share the styled row; any type outside 1 to 4 returns the plain genre_row
        // with nothing filled in.
        if (this.itemsArrayList.get(position).getType() == 1 || this.itemsArrayList.get(position).getType() == 2) {
            TextView tv = (TextView) rowView.findViewById(R.id.genreName);
            tv.setText(this.itemsArrayList.get(position).getTitle(context));

            long genreId;
            // IDs above 10 fall back to genre 1.
            if(this.itemsArrayList.get(position).getId() > 10){
                genreId = 1;
            } else {
                genreId = this.itemsArrayList.get(position).getId();
            }
            // Resources are looked up by name at run time, so genre 7 needs a drawable named
            // genre_7 and a color named font_genre_7; getIdentifier returns 0 when no such
            // resource exists.
            String name = "genre_" + genreId;
            Resources res = this.context.getResources();
            int resID = res.getIdentifier(name, "drawable",  this.context.getPackageName());
            int resColor = res.getIdentifier("font_" + name, "color", this.context.getPackageName());

            tv.setBackgroundResource(resID);
            tv.setTextColor(ContextCompat.getColor(context, resColor));
        } else if(this.itemsArrayList.get(position).getType() == 4) {
            // The default row inflated above is discarded and replaced by the privacy layout.
            rowView = inflater.inflate(R.layout.genre_row_privacy, parent, false);
            TextView tv = (TextView) rowView.findViewById(R.id.genreName);
            tv.setText(this.itemsArrayList.get(position).getTitle(context));
            tv.setTextColor(Color.parseColor("#FFFFFF"));
        } else if(this.itemsArrayList.get(position).getType() == 3){
            // The search layout is returned as inflated, without a title or colors.
            rowView = inflater.inflate(R.layout.genre_row_search, parent, false);
        }

        return rowView;
    }
}
