/*
 * Manages subscription billing through the Play Billing client: checking a stored subscription at
 * start-up, listing the subscription products, launching the purchase flow and restoring an
 * earlier purchase. Most public methods run their billing calls through executeServiceRequest.
 * That method runs the call at once when connected, or after a new connection's setup succeeds.
 * Purchase results arrive asynchronously in onPurchasesUpdated, are matched against the SKU that
 * subscribe stored, and are pushed to purchaseEmitter. The connection flag and current SKU are
 * shared mutable state across these callbacks.
 */
package tv.zalbevik.hooked.core

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.crashlytics.android.Crashlytics

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import tv.zalbevik.hooked.analytics.AmplitudeAnalytics
import tv.zalbevik.hooked.features.paywall.PurchaseSecurity
import tv.zalbevik.hooked.features.paywall.Subscription
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper

class BillingManager(val context: Context, val amplitudeAnalytics: AmplitudeAnalytics) : PurchasesUpdatedListener {

    /**
     * Set by subscribe before the flow starts; while it is still null, onPurchasesUpdated finds no
     * matching purchase and reports failure.
     */
    private var currentSku: String? = null
    /**
     * Set only from the setup result and cleared on disconnect; executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private var isBillingConnected = false

    private val publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzm2jsjUGXHbRDMB+VbMhYimNLZ/5ZQu9hnxSIcodgGBO/A5MG96oIYl4vFqHcIhk8mo8aJCRfCIpL6TdMp1eiVjkMZGFxLCzBHgrjDxLJbQbYZPSfva7+AQoeMqsRbMIyo6FZs2BFuC3kD2Uy2cQ4V9PthoLO20jQfAYFzVAAS8hD6sKVtybFUQnqGWjXrvXWj8LBKceywsg+nz3xaoW6/EWJXNg/hz84SKQdZgiTE8kAQD91Qkds6NupUwEzqZ2abGl5Gu+KhxfU1KlqIgTt/r+6pi4QwTWS1dmR8x9tin+SnPv3CDAxfK2+A9U3TfWoyGHddysHAJ8T5zDiiaPZwIDAQAB"

    /**
     * The manager registers itself as listener, so every purchase-flow result comes back through
     * onPurchasesUpdated.
     */
    internal val billingClient = BillingClient.newBuilder(context).setListener(this).build()

    internal val activeProductsIds = listOf("orwell.weekly", "orwell.monthly", "orwell.yearly")

    /**
     * A PublishSubject delivers only to observers subscribed when an event fires; results arriving
     * with no observer are not kept.
     */
    val purchaseEmitter = PublishSubject.create<Purchase>()!!

    /**
     * Connects directly instead of via executeServiceRequest, and with the default no-op
     * cantConnect, so a failed setup leaves the stored subscription unchanged.
     */
    fun init() {
        MiscHelper.debug("BillingClient: Start connection...")

        startServiceConnection({

            if (!ConfigHelper.isNeedCheckSubscription()) return@startServiceConnection

            val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)

            // A non-OK query response leaves local subscription state untouched rather than
            // unsubscribing.
            if (result.responseCode != BillingClient.BillingResponse.OK) return@startServiceConnection

            val purchase = result.purchasesList.find { it.sku == ConfigHelper.subscription }

            MiscHelper.debug("Billing purchase found: $purchase")

            // A null purchase makes the let yield null, not true, so a missing or badly signed
            // purchase both take the expiry branch.
            if (purchase?.let { isSignatureValid(it) } == true) {
                MiscHelper.debug("Billing Subscription valid.")
                Crashlytics.logException(Exception("Renew subscription"))
                amplitudeAnalytics.trackSubscriptionRenewal()
            } else {
                MiscHelper.debug("Billing Subscription expire.")
                Crashlytics.logException(Exception("Subscription expired"))
                ConfigHelper.unSubscribe(context)
            }
        })
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        MiscHelper.debug("Billing purchase updated: $purchases")

        when (responseCode) {
            BillingClient.BillingResponse.USER_CANCELED -> {
                MiscHelper.debug("Billing purchase user canceled")
                return
            }
            BillingClient.BillingResponse.OK -> {
                // Example: after subscribe with "orwell.monthly", only the purchase with that SKU
                // is taken and any others in the list are ignored.
                val purchase = purchases?.find { it.sku == currentSku }

                purchase?.let { if (isSignatureValid(it)) {
                    // Only a valid signature plus a true result from setSubscription counts as
                    // success; every other case falls through to the failure report below.
                    val finished = ConfigHelper.setSubscription(it.sku, context)

                    if (finished) {
                        MiscHelper.debug("Billing purchase success")
                        Crashlytics.logException(Exception("Billing success"))

                        if (purchaseEmitter.hasObservers()) purchaseEmitter.onNext(it)
                        return
                    }
                } }

                MiscHelper.debug("Billing purchase failed: $purchase")
                Crashlytics.logException(Exception("Billing purchase failed null ? : ${purchase == null}"))

                // The error text records whether the purchase was missing, separating it from a
                // signature or storage rejection.
                if (purchaseEmitter.hasObservers()) purchaseEmitter.onError(Exception("Purchase null:${purchase == null} or invalid"))
            }
            else ->  {
                MiscHelper.debug("Billing purchase response failure: $responseCode")
                Crashlytics.logException(Exception("Billing purchase response failure: $responseCode"))

                if (purchaseEmitter.hasObservers()) purchaseEmitter.onError(Exception(responseCode.toString()))
            }
        }
    }

    fun getInAppProducts() : Observable<List<SkuDetails>> {
        // Each subscriber triggers its own query; one list is emitted and the observable never
        // completes.
        return Observable.create<List<SkuDetails>> { emitter ->
            executeServiceRequest({
                val params = SkuDetailsParams
                    .newBuilder()
                    .setSkusList(activeProductsIds)
                    .setType(BillingClient.SkuType.SUBS).build()

                billingClient.querySkuDetailsAsync(params) { responseCode, skuDetailsList ->
                    MiscHelper.debug("Billing sku details response: $responseCode")

                    if (responseCode == BillingClient.BillingResponse.OK) {
                        emitter.onNext(skuDetailsList)
                    } else {
                        Crashlytics.logException(Exception(responseCode.toString()))
                        // tryOnError does nothing if the subscriber has already disposed, instead
                        // of raising an undeliverable error.
                        emitter.tryOnError(Exception(responseCode.toString()))
                    }
                }
            }, cantConnect = {
                // Billing not available on this device: report no products instead of failing
                if (it == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                    // Example: a BILLING_UNAVAILABLE setup code yields an empty list, but any
                    // other failure code yields an error.
                    emitter.onNext(emptyList())
                } else {
                    emitter.tryOnError(Exception("Can't connect to get billing products"))
                }
            })
        }
    }

    fun retrieveExistingSubscription() : Observable<Purchase> {
        return Observable.create<Purchase> { emitter ->
            executeServiceRequest({
                val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)

                if (result.responseCode == BillingClient.BillingResponse.OK) {

                    MiscHelper.debug("Billing Retrieve Sub")

                    // Subscriptions are tried in the order of Subscription.subscriptions; the
                    // first one with a valid signature that setSubscription accepts wins.
                    for (sub in Subscription.subscriptions) {
                        val purchase = result.purchasesList.find { it.sku == sub.productId }

                        if (purchase?.let { isSignatureValid(it) } == true) {
                            MiscHelper.debug("Billing Retrieve valid purchase")

                            if (ConfigHelper.setSubscription(sub.productId, context)) {
                                emitter.onNext(purchase)
                                Crashlytics.logException(Exception("Billing Retrieve valid purchase"))
                                // Leaving the lambda here skips the not-found error below, so a
                                // restore emits exactly one purchase.
                                return@executeServiceRequest
                            }
                        }
                    }

                    MiscHelper.debug("Billing Retrieve not found")

                    // A dedicated exception type lets callers tell "nothing to restore" apart from
                    // billing response errors.
                    emitter.tryOnError(PurchaseNotFoundException("No existing purchase found"))
                } else {
                    Crashlytics.logException(Exception(result.responseCode.toString()))
                    emitter.tryOnError(Exception(result.responseCode.toString()))
                }

            }, cantConnect = {
                emitter.tryOnError(Exception("Can't connect to billing"))
            })
        }
    }

    fun subscribe(activity: Activity, skuDetails: SkuDetails) {
        // Stored before the request because the result comes back later through
        // onPurchasesUpdated, which matches against it.
        currentSku = skuDetails.sku

        // No cantConnect is passed, so a failed connection sends nothing to purchaseEmitter, and
        // the code returned by launchBillingFlow is ignored.
        executeServiceRequest( {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()

            billingClient.launchBillingFlow(activity, flowParams)
        })
    }

    internal fun isSignatureValid(purchase: Purchase) : Boolean {
        // Checks the purchase's original JSON against its signature using the embedded public key.
        return PurchaseSecurity.verifyPurchase(publicKey, purchase.originalJson, purchase.signature)
    }

    private fun startServiceConnection(request : () -> Unit, cantConnect : (Int) -> Unit = {}) {

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResponseCode: Int) {
                MiscHelper.debug("Billing Setup finished. Response code: $billingResponseCode")

                // Any non-OK setup code marks the client disconnected and hands the code to
                // cantConnect before logging; request never runs.
                if (billingResponseCode != BillingClient.BillingResponse.OK) {
                    isBillingConnected = false

                    cantConnect(billingResponseCode)
                    Crashlytics.logException(Exception(billingResponseCode.toString()))
                    return
                }

                isBillingConnected = true

                request()
            }

            override fun onBillingServiceDisconnected() {
                MiscHelper.debug("Billing disconnected")

                // Only the flag is cleared; the next executeServiceRequest call reconnects.
                isBillingConnected = false
            }
        })
    }

    internal fun executeServiceRequest(request : () -> Unit, cantConnect : (Int) -> Unit = {}) {

        // The request passed in runs either synchronously here or later from the setup callback,
        // so callers must not assume it has run when this returns.
        if (isBillingConnected) {
            request()
        } else {
            MiscHelper.debug("Billing request try to reconnect")
            Crashlytics.logException(Exception("Need to reconnect"))

            startServiceConnection(request, cantConnect)
        }
    }
}
