/*
 * Renders a list of Product offers as list rows. It picks a layout from each product's flags and
 * fills the title with localized text and, for some rows, a currency-formatted price. Every call
 * inflates a new row, and convertView is never reused.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import java.text.NumberFormat
import java.util.Currency
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show

class SubscriptionsAdapter(context: Context, private val itemsArrayList: List<Product>) :
    ArrayAdapter<Product>(context, R.layout.subscription_row, itemsArrayList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val subscription = itemsArrayList[position]
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // 2. Now we can inflate the layout from the XML
        val rowView: View = when {
            // Order matters: footer wins over popular and popular over test, so a product with
            // several flags gets the first matching layout.
            subscription.isFooter -> {
                inflater.inflate(R.layout.subscription_footer, parent, false)
            }
            subscription.isPopular -> {
                inflater.inflate(R.layout.subscription_row_featured, parent, false)
            }
            subscription.isATest -> {
                inflater.inflate(R.layout.subscription_row_test, parent, false)
            }
            else -> {
                inflater.inflate(R.layout.subscription_row_button, parent, false)
            }
        }

        // 3. Get references to UI components
        val subscriptionTxt = rowView.findViewById<TextView>(R.id.subscriptionTitle)
        // Used only through safe calls below, so a row layout without this id causes no crash.
        val popularImg = rowView.findViewById<ImageView>(R.id.popularBanner)

        // 4. Setup view elements
        val fmt = NumberFormat.getCurrencyInstance()

        // Currency.getInstance throws IllegalArgumentException for a code that isn't an ISO 4217
        // currency; the default USD formats 19.99 as $19.99 in a US locale.
        fmt.currency = Currency.getInstance(subscription.currency)
        if (subscription.isShowPrice) {
            subscriptionTxt.text =
                context.getString(subscription.freePeriodText) + " " + context.getString(R.string.subscription_for) + " " + fmt.format(subscription.cost)
        } else if (subscription.isFooter) {
            // Here freePeriodText is used as a format string whose argument is the formatted cost,
            // unlike the other two branches.
            subscriptionTxt.text = context.getString(
                subscription.freePeriodText,
                fmt.format(subscription.cost)
            )
        } else {
            subscriptionTxt.text = context.getString(subscription.freePeriodText)
        }

        if (subscription.isPopular) {
            popularImg?.show()
        } else {
            // Test rows leave the banner as their layout sets it; only other non-popular rows hide
            // it.
            if (!subscription.isATest) {
                popularImg?.hide()
            }
        }
        return rowView
    }

}
