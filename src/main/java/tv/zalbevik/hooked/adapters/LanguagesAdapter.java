/*
 * Binds Language items to rows showing a name and an icon. A new row view is inflated on every
 * call, and convertView is not reused.
 */
package tv.zalbevik.hooked.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.models.Language;

public class LanguagesAdapter extends ArrayAdapter<Language> {

    /**
     * The adapter keeps the same list the activity fills, so a later notifyDataSetChanged shows
     * the added items.
     */
    private Context context;
    private List<Language> itemsArrayList;

    public LanguagesAdapter(Context context, ArrayList<Language> itemsArrayList) {

        super(context, R.layout.language_row, itemsArrayList);

        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.language_row, parent, false);

        // A position outside the list returns an empty inflated row instead of throwing. For
        // example, with 3 languages, position 3 gives a blank row.
        if (itemsArrayList.size() > 0 && itemsArrayList.size() > position) {
            ImageView imageView = rowView.findViewById(R.id.languageIcon);
            TextView languageName = rowView.findViewById(R.id.languageName);
            languageName.setText(itemsArrayList.get(position).getName());
            imageView.setImageDrawable(itemsArrayList.get(position).getIcon(context));
        }
        return rowView;
    }

}
