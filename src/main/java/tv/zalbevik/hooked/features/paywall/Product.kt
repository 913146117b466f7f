/*
 * Describes one paywall subscription offer, and the companion object holds a hard-coded catalog of
 * three trial offers, each tied to a ProductType group number. The catalog getter creates new
 * Product objects on every access. The group getters and the SKU lookup filter that fresh list. So
 * changing a mutable field (skuDetails, cost, isTrial, currency) on a returned Product never shows
 * up in later reads.
 */
package tv.zalbevik.hooked.features.paywall

import com.android.billingclient.api.SkuDetails
import tv.zalbevik.hooked.R

data class Product(
  var skuDetails: SkuDetails? = null,
  val productId: String,
  val name: String,
  val freePeriodText: Int,
  val periodText: Int,
  var cost: Double,
  val period: Long,
  val isPopular: Boolean = false,
  val isShowPrice: Boolean = false,
  val isFooter: Boolean = false,
  val isATest: Boolean = false,
  val groupId: Int,
  var isTrial: Boolean = false,
  var currency: String = "USD",
  val amount: Int? = null
) {
  /**
   * Converts period from days to milliseconds; for example, 30 days gives 30 * 86,400,000 =
   * 2,592,000,000 ms, computed in Long because period is Long.
   */
  val periodInMsec: Long
    get() = period * 24 * 60 * 60 * 1000

  /**
   * Trial products report zero revenue whatever their cost, so the 19.99 monthly trial yields 0.0
   * while isTrial is true.
   */
  val revenue: Double
    get() = if (isTrial) {
      0.0
    } else {
      cost
    }


  companion object {

    val products: ArrayList<Product>
      get() {
        val list = ArrayList<Product>()

        list.add(
          Product(
            productId = "monthly_only_7dft_1999",
            name = "monthly_only_7dft_1999",
            freePeriodText = R.string.subscription_7days,
            periodText = R.string.subscription_1month,
            cost = 19.99,
            period = 30L,
            isPopular = false,
            isFooter = false,
            isATest = false,
            groupId = ProductType.MONTHLY_ONLY.group,
            isTrial = true,
          )
        )
        list.add(
          Product(
            productId = "monthly_only_3dft_1999",
            name = "monthly_only_3dft_1999",
            freePeriodText = R.string.subscription_3days,
            periodText = R.string.subscription_1month,
            cost = 19.99,
            period = 30L,
            isPopular = false,
            isFooter = false,
            isATest = false,
            groupId = ProductType.MONTHLY_ONLY_3DT.group,
            isTrial = true,
          )
        )
        list.add(
          Product(
            productId = "luke_weekly_7dft",
            name = "luke_weekly_7dft",
            freePeriodText = R.string.subscription_7days,
            periodText = R.string.subscription_week,
            cost = 4.99,
            period = 7L,
            isPopular = true,
            isFooter = false,
            isATest = false,
            groupId = ProductType.LUKE.group,
            isTrial = true,
          )
        )
        return list
      }

    val monthlyOnlySubscription: ArrayList<Product>
      get() {
        return getProductsByGroup(ProductType.MONTHLY_ONLY)
      }

    val monthly3DTSubscription: ArrayList<Product>
      get() {
        return getProductsByGroup(ProductType.MONTHLY_ONLY_3DT)
      }


    val lukeSubscription: ArrayList<Product>
      get() {
        return getProductsByGroup(ProductType.LUKE)
      }

    /**
     * Matches productId exactly; first throws NoSuchElementException when no catalog product has
     * this SKU.
     */
    fun getSubscriptionBySku(sku: String): Product {
      return products.first {
        it.productId == sku
      }
    }

    private fun getProductsByGroup(type: ProductType): ArrayList<Product> {
      val list = ArrayList<Product>()
      // Keeps catalog order and returns an empty list when no product carries the type's group
      // number.
      products.filterTo(list) { it.groupId == type.group }
      return list
    }
  }
}
