package tv.zalbevik.hooked.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.models.Subscription;

// This is an adapter for the Subscription ListView the Subscriptions get shown in.
public class SubscriptionsAdapter extends ArrayAdapter<Subscription> {
    private ArrayList<Subscription> itemsArrayList;

    private Context context;

    // Assign itemsArrayList and context variables.
    public SubscriptionsAdapter(Context context, ArrayList<Subscription> itemsArrayList) {
        super(context, R.layout.subscription_row, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the layout inflater.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Load the SubscriptionRowView and set the Subscriptions information.
        View rowView = inflater.inflate(R.layout.subscription_row, parent, false);

        // Footer takes precedence over popular, and popular over test. The views below are looked
        // up in whichever layout wins.
        if(itemsArrayList.get(position).isFooter()){
            rowView = inflater.inflate(R.layout.subscription_footer, parent, false);
        } else if(itemsArrayList.get(position).isPopular()){
            rowView = inflater.inflate(R.layout.subscription_row_featured, parent, false);
        } else if(itemsArrayList.get(position).isATest()){
            rowView = inflater.inflate(R.layout.subscription_row_test, parent, false);
        }
        TextView titleTxt = (TextView) rowView.findViewById(R.id.subscriptionTitle);
        ImageView banner = (ImageView) rowView.findViewById(R.id.popularBanner);

        if(itemsArrayList.get(position).isShowPrice()) {
            // The cost is shown with two decimal places, so 4.99 shows as "$4.99" and 5 shows as
            // "$5.00".
            titleTxt.setText(itemsArrayList.get(position).getTitle() + " " + context.getString(R.string.subscription_for) + " $" + String.format(Locale.US, "%.2f", itemsArrayList.get(position).getCost()));
        } else {
            titleTxt.setText(itemsArrayList.get(position).getTitle());
        }

        // Popular rows show the banner and other non-test rows hide it. Test rows keep the
        // visibility set in their layout.
        if(itemsArrayList.get(position).isPopular()){
            banner.setVisibility(View.VISIBLE);
        } else if(!itemsArrayList.get(position).isATest()){
            // Hide the banner for non-featured/non-A/B-tested products.
            banner.setVisibility(View.INVISIBLE);
        }
        return rowView;
    }
}
