/*
 * Shows a paywall's subscription choices in one of two layouts. bindThreeTier fills a list from
 * SubscriptionsAdapter and hides the single monthly button and its subtitles. bindMonthlyOnly does
 * the reverse and wires that button to one product. Both binds toggle the same views, so the one
 * called last decides what is visible. setRetrieve wires the restore button separately and may be
 * called in any order relative to the binds.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show

class PaywallSubscriptionView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {
    init {
        // Inflates the layout into this view itself, so every findViewById below searches only
        // these inflated children; the binds rely on this having run.
        inflate(context, R.layout.view_paywall_subscription, this)
    }

    fun bindThreeTier(
        subscriptions: List<Product>,
        onSelected: (subscription: Product) -> Unit
    ) {
        findViewById<TextView>(R.id.monthlySubBtn).hide()
        findViewById<TextView>(R.id.freeSubtitle).hide()
        findViewById<TextView>(R.id.thenSubtitle).hide()

        findViewById<ListView>(R.id.listViewSubscription).show()

        val adapter = SubscriptionsAdapter(context, subscriptions)
        // Taps are resolved through the adapter rather than the list, and a footer row or a null
        // item produces no callback, so only real product rows reach onSelected.
        findViewById<ListView>(R.id.listViewSubscription).setOnItemClickListener { _, _, position, _ ->
            if ((adapter.count) < position) {
                return@setOnItemClickListener
            }

            val item = adapter.getItem(position)
            if (item != null) {
                if (item.isFooter) {
                    return@setOnItemClickListener
                }

                onSelected.invoke(item)
            }
        }

        // The adapter and listener are replaced on each call, so binding again drops the earlier
        // callback.
        findViewById<ListView>(R.id.listViewSubscription).adapter = adapter
    }

    fun bindMonthlyOnly(
        subscription: Product,
        type: PaywallType,
        onSelected: (subscription: Product) -> Unit
    ) {
        when (type) {
            // Image and audio paywalls keep the hoots text hidden; every other type shows it with
            // the seven-free string at 24sp.
            PaywallType.IMAGES, PaywallType.AUDIO -> {
                hideHootsText()
            }
            else -> {
                findViewById<TextView>(R.id.textViewHoots).show()
                findViewById<TextView>(R.id.textViewHoots).apply {
                    this.setText(R.string.subscription_get_seven_free)
                    textSize = 24F
                }
            }
        }

        findViewById<ListView>(R.id.listViewSubscription).hide()

        findViewById<TextView>(R.id.monthlySubBtn).show()
        findViewById<TextView>(R.id.freeSubtitle).show()
        findViewById<TextView>(R.id.thenSubtitle).show()
        // The click hands back the exact product passed in, captured when this method ran; a later
        // call replaces this listener.
        findViewById<TextView>(R.id.monthlySubBtn).setOnClickListener {
            onSelected.invoke(subscription)
        }
    }

    fun showHootsText() {
        findViewById<TextView>(R.id.textViewHoots).show()
    }

    fun hideHootsText() {
        findViewById<TextView>(R.id.textViewHoots).hide()
    }

    /**
     * Only sets the listener; the restore itself is whatever the caller's lambda does.
     */
    fun setRetrieve(retrieve: () -> Unit) {
        findViewById<Button>(R.id.restoreTransactionButton).setOnClickListener {
            retrieve.invoke()
        }
    }
}
