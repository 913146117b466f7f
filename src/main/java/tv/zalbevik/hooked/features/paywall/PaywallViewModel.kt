/*
 * Turns a stream of paywall intents into a stream of screen states by mapping each intent to its
 * own Observable and merging them with flatMap. Initializing fetches store prices for a fixed
 * product set and writes them into Product objects. Restoring asks the billing manager for an
 * existing subscription and then checks ConfigHelper.subscription. Subscribing listens for
 * purchases, uploads a receipt to the backend in the background and reports success. Each billing
 * path starts with a loading or start state and turns errors into a PaywallErrorState after
 * recording them with Crashlytics, so an error from these paths does not end the merged state
 * stream.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.util.Log

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.appsflyer.AppsFlyerLib
import com.github.davidmoten.rx2.RetryWhen
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers.io

import java.util.Date
import java.util.concurrent.TimeUnit

import retrofit2.HttpException

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.IModel
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.paywall.ProductType.LUKE
import tv.zalbevik.hooked.features.paywall.ProductType.MONTHLY_ONLY
import tv.zalbevik.hooked.features.paywall.ProductType.MONTHLY_ONLY_3DT
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.ConfigHelper.getUserGenreChoice
import tv.zalbevik.hooked.helpers.MiscHelper.debug
import tv.zalbevik.hooked.helpers.MiscHelper.getCountryCode

class PaywallViewModel(
    private val paywallManager: PaywallManager,
    private val billingManager: BillingManager,
    private val context: Context,
    private val hookedService: HookedService,
    private val sharedPreferences: SharedPreferences
) : IModel<PaywallIntent, PaywallState>() {

    private val crashlytics = FirebaseCrashlytics.getInstance()
    /**
     * Cancelled from several paths; stopTimer does nothing while this is null.
     */
    private var timer: CountDownTimer? = null

    override fun Observable<PaywallIntent>.intentToViewState(): Observable<PaywallState> {
        // flatMap lets several intents run at once, so a slow price result can arrive after states
        // produced by a later intent.
        return flatMap<PaywallState> { intent ->
            debug("Paywall processing intent: $intent")

            when (intent) {
                is InitializePaywall -> {
                    stopTimer()

                    // Selects both the SKU list and the Product set; the two when blocks must map
                    // the same type to matching entries, because prices are joined to products by
                    // productId.
                    val productType: ProductType = ProductType.LUKE
                    val skuList: List<String> = when (productType) {
                        MONTHLY_ONLY -> listOf("monthly_only_7dft_1999")
                        MONTHLY_ONLY_3DT -> listOf("monthly_only_3dft_1999")
                        LUKE -> listOf("luke_weekly_7dft")
                    }

                    // Every PaywallType takes the same branch, so the type is only carried on into
                    // the rendered state.
                    when (intent.type) {
                        PaywallType.EXIT,
                        PaywallType.TIMER,
                        PaywallType.VIDEO,
                        PaywallType.IMAGES,
                        PaywallType.AUDIO,
                        PaywallType.LAUNCH,
                        PaywallType.SKIP_ADS,
                        PaywallType.FORWARD,
                        PaywallType.RESTRICTED_CONTENT -> {

                            // startWith puts the loading state before any price result, and
                            // onErrorReturn replaces a failure with one error state instead of
                            // failing the merged stream.
                            billingManager
                                .getSubscriptionProducts(skuList)
                                .map { skuDetailsList ->
                                    val products: List<Product> = getProduct(productType)

                                    // Keeps the last details that matched a product
                                    var skuDetails: SkuDetails? = null

                                    // Each product is matched to the store entry whose sku equals
                                    // its productId; a product with no match has its cost,
                                    // currency and skuDetails left untouched.
                                    products.forEach { product ->
                                        val details = skuDetailsList.firstOrNull { it.sku == product.productId }

                                        details?.let {
                                            val currency = it.priceCurrencyCode
                                            // priceAmountMicros is in millionths of the currency
                                            // unit, so 4_990_000 becomes 4.99.
                                            product.cost = (it.priceAmountMicros / 1_000_000.0)
                                            product.currency = it.priceCurrencyCode
                                            product.skuDetails = it
                                            skuDetails = it
                                        }
                                    }

                                    // The first product is the offer that gets rendered; if the
                                    // list is empty, first() throws, and onErrorReturn turns that
                                    // into the error state.
                                    RenderNewPaywallState(skuDetails, products.first(), intent.type, productType) as PaywallState
                                }
                                .startWith(PaywallLoadingState)
                                .onErrorReturn { error ->
                                    debug("Paywall initialize error: $error")
                                    crashlytics.recordException(error)
                                    PaywallErrorState(R.string.subscription_msgTitle, R.string.subscription_errorText) as PaywallState
                                }
                        }
                    }
                }
                is RetrieveAccess -> {
                    // The emitted value is ignored; success is judged only by whether
                    // ConfigHelper.subscription is set once retrieval emits.
                    billingManager
                        .retrieveExistingSubscription()
                        .map { _ ->
                            debug("Paywall retrieve: ${ConfigHelper.subscription}")
                            if (ConfigHelper.subscription == null) {
                                PaywallErrorState(
                                    R.string.subscription_msgTitle,
                                    R.string.subscription_noActive
                                ) as PaywallState
                            } else {
                                // Only a found subscription resets the timer paywall and stops the
                                // timer.
                                paywallManager.resetTimerPaywall()
                                stopTimer()
                                PaywallAccessRetrievedState as PaywallState
                            }
                        }
                        .startWith(PaywallLoadingState)
                        .onErrorReturn { error ->
                            debug("Paywall retrieve error: $error")
                            crashlytics.recordException(error)

                            // A missing purchase gets the no-active-subscription text; any other
                            // failure gets the generic error text.
                            val errorText = if (error is PurchaseNotFoundException) {
                                R.string.subscription_noActive
                            } else {
                                R.string.subscription_errorText
                            }

                            PaywallErrorState(R.string.subscription_msgTitle, errorText) as PaywallState
                        }
                }
                is DestroyPaywall -> {
                    stopTimer()

                    // Emits no state; this intent only stops the timer.
                    Observable.empty()
                }
                is ConnectAccount -> {
                    // No billing work happens here; the screen only gets a state asking it to open
                    // sign-in.
                    Observable.just(OpenSignIn)
                }
                is Subscribe -> {
                    // Listens for purchase notifications, and distinct on orderId drops repeats of
                    // the same order within this stream, so a purchase reported twice is uploaded
                    // and reported only once.
                    billingManager
                        .getPurchaseEmitter()
                        .distinct { n -> (n.value as Purchase?)?.orderId }
                        .map { notification ->
                            debug("Billing purchase paywall viewmodel emit success: $notification")

                            paywallManager.resetTimerPaywall()

                            stopTimer()

                            // The upload is fire-and-forget: its subscription is not kept, its
                            // outcome is only logged, and the success state below does not wait
                            // for it.
                            hookedService.uploadReceipt(createIAPReceipt(notification.value!!, intent.subscription))
                                .subscribeOn(io())
                                .retryWhen(
                                    RetryWhen
                                        .retryIf { throwable ->
                                            val retry = if (throwable is HttpException && throwable.code() in 400..499) {
                                                // don't retry any 4xx errors aka client errors
                                                false
                                            } else {
                                                // retry everything else
                                                true
                                            }

                                            retry
                                        }
                                        .exponentialBackoff(1, TimeUnit.SECONDS)
                                        .build()
                                )
                                .subscribe(
                                    { Log.d("IAP", "IAP uploaded successfully") },
                                    { Log.d("IAP", "$it , no retry") }
                                )

                            // Each distinct purchase emits one success state and the stream keeps
                            // listening afterwards; PaywallStartSubscribeState is emitted before
                            // any purchase arrives.
                            PaywallSubscribedSuccessState(notification.value!!, intent.subscription, intent.type) as PaywallState
                        }
                        .startWith(PaywallStartSubscribeState(intent.subscription, intent.type))
                        .onErrorReturn { error ->
                            debug("Billing purchase paywall viewmodel emit error: $error")
                            // Any error from the purchase emitter or from this map becomes a
                            // single error state and ends this Subscribe stream.
                            crashlytics.recordException(error)
                            PaywallErrorState(R.string.subscription_msgTitle, R.string.subscription_errorText) as PaywallState
                        }
                }
                // Pay-per-view has no products here yet.
                else -> Observable.empty()
            }
        }
    }

    private fun stopTimer() {
        this.timer?.cancel()
    }

    /**
     * Maps each ProductType to its product list on Product; the when has no else branch, so a new
     * ProductType must be added here and in the SKU list above.
     */
    private fun getProduct(type: ProductType): ArrayList<Product> {
        return when(type) {
            MONTHLY_ONLY -> Product.monthlyOnlySubscription
            MONTHLY_ONLY_3DT -> Product.monthly3DTSubscription
            LUKE -> Product.lukeSubscription
        }
    }

    /**
     * Builds the backend receipt from the purchase, identifiers stored on or tracked for the
     * device, and a purchase period computed locally.
     */
    private fun createIAPReceipt(purchase: Purchase, subscription: Product): IAPReceipt {
        val now = System.currentTimeMillis()
        val nowDate = Date(now)

        // The expiry is estimated on the device as now plus the product's period; for example, a
        // period of 604_800_000 ms puts it seven days after now.
        val currentExpirationDate = now + subscription.periodInMsec

        val expirationDate : Date = Date(currentExpirationDate)


        // Only the purchase's first SKU is sent.
        val subscript = purchase.skus[0]
        val receipt = purchase.purchaseToken
        val iapCountryCode = getCountryCode(context)
        // installationId must already be stored; if it is missing, the throw escapes the Subscribe
        // map and that stream ends in the error state.
        val installationId = sharedPreferences.getString("installationId", null)!!
        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
        val genre = getUserGenreChoice(context)
        val split = ABTest.getSplitTests()
        // Both dates are sent as Date.toString() text, which is rendered in the device's default
        // time zone.
        val purchaseDate = nowDate.toString()
        val expiryDate = expirationDate.toString()

        return IAPReceipt(installationId, receipt, subscript, false, purchaseDate, expiryDate, iapCountryCode, split, genre, appsFlyerId, true)
    }
}
