/*
 * Describes one purchasable paywall option and holds a fixed catalog of them, split into numbered
 * groups. Within a group, one product id may appear twice: once as a main row and once as a footer
 * row with a different title. The catalog getter rebuilds every entry on each read, so
 * getPayWallSubscriptions and getSubscriptionBySku always work on fresh objects. Each instance
 * derives its period in milliseconds and its revenue from its own fields.
 */
package tv.zalbevik.hooked.features.paywall

import com.android.billingclient.api.SkuDetails
import tv.zalbevik.hooked.R

/**
 * skuDetails, cost, isTrial and currency are var and may be changed after construction. skuDetails
 * starts null, and cost and currency start at the hard-coded values given in the catalog below.
 */
data class Subscription(
    var skuDetails: SkuDetails? = null,
    val productId: String,
    val name: String,
    val titleId: Int,
    var cost: Double,
    val period: Long,
    val isPopular: Boolean = false,
    val isShowPrice: Boolean = false,
    val isFooter: Boolean = false,
    val isATest: Boolean = false,
    val groupId: Int,
    var isTrial: Boolean = false,
    var currency: String = "USD"

) {
    companion object {

        /**
         * Computed property with no backing field. Every access allocates a new list of new
         * instances, so changes made to returned entries, such as setting skuDetails, are gone on
         * the next read.
         */
        val subscriptions: ArrayList<Subscription>
            get() {
                val subscriptions: ArrayList<Subscription> = ArrayList()
                // a-test
                subscriptions.add(Subscription(
                    productId = "monthly_free7",
                    name = "monthly_free7",
                    titleId = R.string.subscription_free_trial_try_free_week,
                    cost = 14.99,
                    period = 7,
                    isPopular = false,
                    isShowPrice = false,
                    isFooter = false,
                    isATest = true,
                    groupId = 1,
                    isTrial = true,
                    currency = "USD"
                ))
                // Has the same product id as the entry above but is flagged as a footer with
                // another title. For such a pair, getSubscriptionBySku returns the earlier entry.
                subscriptions.add(Subscription(
                    productId = "monthly_free7",
                    name = "monthly_free7",
                    titleId = R.string.subscription_free_trial_then_month_format,
                    cost = 14.99,
                    period = 7,
                    isPopular = false,
                    isShowPrice = false,
                    isFooter = true,
                    isATest = false,
                    groupId = 1,
                    isTrial = true,
                    currency = "USD"
                ))

                // a-test2
                subscriptions.add(Subscription(
                    productId = "weekly",
                    name = "weekly",
                    titleId = R.string.subscription_7daysfree,
                    cost = 2.99,
                    period = 7,
                    isPopular = true,
                    isShowPrice = false,
                    isFooter = false,
                    isATest = false,
                    groupId = 2,
                    isTrial = true,
                    currency = "USD"
                ))
                // Footer row for the weekly product, paired with the main weekly row above it in
                // group 2.
                subscriptions.add(Subscription(
                    productId = "weekly",
                    name = "weekly",
                    titleId = R.string.subscription_then2week,
                    cost = 2.99,
                    period = 7,
                    isPopular = false,
                    isShowPrice = false,
                    isFooter = true,
                    isATest = false,
                    groupId = 2,
                    isTrial = true,
                    currency = "USD"
                ))

                // Non-trial entries set isShowPrice and have isTrial false, so getRevenue reports
                // their full cost, 7.99 here.
                subscriptions.add(Subscription(
                    productId = "monthly",
                    name = "monthly",
                    titleId = R.string.subscription_1month,
                    cost = 7.99,
                    period = 30,
                    isPopular = false,
                    isShowPrice = true,
                    isFooter = false,
                    isATest = false,
                    groupId = 2,
                    isTrial = false,
                    currency = "USD"
                ))

                // A 365-day period, which periodInMsec turns into 365 * 86,400,000 =
                // 31,536,000,000 ms.
                subscriptions.add(Subscription(
                    productId = "yearly",
                    name = "yearly",
                    titleId = R.string.subscription_1year,
                    cost = 39.99,
                    period = 365,
                    isPopular = false,
                    isShowPrice = true,
                    isFooter = false,
                    isATest = false,
                    groupId = 2,
                    isTrial = false,
                    currency = "USD"
                ))

                //a-test3
                subscriptions.add(Subscription(
                    productId = "orwell.weekly",
                    name = "orwell.weekly",
                    titleId = R.string.subscription_7daysfree,
                    cost = 4.99,
                    period = 7,
                    isPopular = true,
                    isShowPrice = false,
                    isFooter = false,
                    isATest = false,
                    groupId = 3,
                    isTrial = true,
                    currency = "USD"
                ))
                // Footer row for orwell.weekly, paired with the main row above it in group 3.
                subscriptions.add(Subscription(
                    productId = "orwell.weekly",
                    name = "orwell.weekly",
                    titleId = R.string.subscription_then2week_orwell,
                    cost = 4.99,
                    period = 7,
                    isPopular = false,
                    isShowPrice = false,
                    isFooter = true,
                    isATest = false,
                    groupId = 3,
                    isTrial = true,
                    currency = "USD"
                ))

                // Group 3 reuses the monthly and yearly titles of group 2. Only the product ids
                // differ, plus the monthly cost: 14.99 here against 7.99.
                subscriptions.add(Subscription(
                    productId = "orwell.monthly",
                    name = "orwell.monthly",
                    titleId = R.string.subscription_1month,
                    cost = 14.99,
                    period = 30,
                    isPopular = false,
                    isShowPrice = true,
                    isFooter = false,
                    isATest = false,
                    groupId = 3,
                    isTrial = false,
                    currency = "USD"
                ))

                subscriptions.add(Subscription(
                    productId = "orwell.yearly",
                    name = "orwell.yearly",
                    titleId = R.string.subscription_1year,
                    cost = 39.99,
                    period = 365,
                    isPopular = false,
                    isShowPrice = true,
                    isFooter = false,
                    isATest = false,
                    groupId = 3,
                    isTrial = false,
                    currency = "USD"
                ))

                // Ten entries in total: two in group 1, four in group 2 and four in group 3.
                // Callers may edit the returned list without affecting later reads.
                return subscriptions
            }

        /**
         * Returns the four group 3 entries in catalog order, including both orwell.weekly rows,
         * copied into a new ArrayList.
         */
        fun getPayWallSubscriptions() : ArrayList<Subscription> {

            val subscriptions: ArrayList<Subscription> = ArrayList()
            // The Companion qualifier makes this filter the catalog getter rather than the local
            // list of the same name declared above.
            subscriptions.addAll(Companion.subscriptions.filter { it.groupId == 3 })

            return subscriptions
        }

        /**
         * Searches a freshly built catalog by productId across all groups. For a duplicated id
         * such as weekly, the earlier, non-footer row is returned.
         */
        fun getSubscriptionBySku(sku: String): Subscription? {
            return subscriptions.first { it.productId == sku }
        }
    }

    // period is given in days
    val periodInMsec: Long
        get() = period * 86400 * 1000

    /**
     * A trial yields 0.0 whatever its cost: the weekly trial entry gives 0.0, while the non-trial
     * yearly entry gives 39.99.
     */
    fun getRevenue(): Double {
        return if (isTrial) 0.0 else cost
    }
}
