/*
 * Wraps one Play Billing client for subscriptions and in-app products, turning its callbacks into
 * Rx streams. Every call goes through executeServiceRequest, which runs the request at once while
 * isBillingConnected is true and otherwise opens a connection first. A purchase starts in
 * subscribe, which records currentSku and launches the flow. The store answers in
 * onPurchasesUpdated, which checks the signature, records the subscription in ConfigHelper,
 * acknowledges it and pushes the outcome to purchaseEmitter. The query methods read what the store
 * already holds so they can restore, expire, acknowledge or consume purchases.
 */
package tv.zalbevik.hooked.features.paywall

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Notification
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.PurchaseNotFoundException
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper

/**
 * Preference key; PaywallActivity reads the same string to decide whether to show the account hold
 * dialog.
 */
internal const val ACCOUNT_HOLD = "accountHold"

/**
 * One Play Billing client for the subscriptions: the products, the purchase flow, and the
 * purchases the store already holds. Only a purchase whose signature checks out is taken as a
 * subscription; where the store cannot be reached, the user stays unsubscribed.
 */
class BillingManager(
    private val context: Context,
    private val analytics: Analytics,
    private val sharedPreferences: SharedPreferences
) : PurchasesUpdatedListener {

    /**
     * SKU of the flow last launched by subscribe. onPurchasesUpdated accepts only a purchase that
     * contains it, so an update arriving while it is null becomes an error notification.
     */
    private var currentSku: String? = null
    /**
     * Written only by the setup and disconnect callbacks in executeServiceRequest; false means the
     * next request reconnects first.
     */
    private var isBillingConnected = false

    /**
     * Passed with each purchase's originalJson and signature to PurchaseSecurity.verifyPurchase.
     */
    private val publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzm2jsjUGXHbRDMB+VbMhYimNLZ/5ZQu9hnxSIcodgGBO/A5MG96oIYl4vFqHcIhk8mo8aJCRfCIpL6TdMp1eiVjkMZGFxLCzBHgrjDxLJbQbYZPSfva7+AQoeMqsRbMIyo6FZs2BFuC3kD2Uy2cQ4V9PthoLO20jQfAYFzVAAS8hD6sKVtybFUQnqGWjXrvXWj8LBKceywsg+nz3xaoW6/EWJXNg/hz84SKQdZgiTE8kAQD91Qkds6NupUwEzqZ2abGl5Gu+KhxfU1KlqIgTt/r+6pi4QwTWS1dmR8x9tin+SnPv3CDAxfK2+A9U3TfWoyGHddysHAJ8T5zDiiaPZwIDAQAB"

    /**
     * This instance is the purchases listener, so every flow result reaches onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    /** Purchase results, errors included, as notifications, so one failure does not end it. */
    private val purchaseEmitter = PublishSubject.create<Notification<Purchase>>()

    /**
     * Results of flows launched with subscribe arrive here. A PublishSubject replays nothing, so a
     * subscriber must be attached before the result comes in.
     */
    fun getPurchaseEmitter(): Observable<Notification<Purchase>> = purchaseEmitter

    /** Drops the stored subscription once the store no longer holds it. */
    fun init() {
        // With no connection the check is dropped without notice, because cantConnect keeps its
        // no-op default.
        executeServiceRequest({
            if (!ConfigHelper.isNeedCheckSubscription()) return@executeServiceRequest
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
                // Only a signed purchase of the configured subscription SKU keeps the user
                // subscribed; purchases of other SKUs are ignored here.
                val purchase = purchases.find { it.skus.contains(ConfigHelper.subscription) && isSignatureValid(it) }
                if (purchase == null) {
                    MiscHelper.debug("Billing Subscription expire.")
                    ConfigHelper.unSubscribe(context)
                } else {
                    ConfigHelper.setSubscription(ConfigHelper.subscription, context)
                }
            }
        })
    }

    /**
     * Outcome of a flow. A cancel emits nothing. OK with a signed purchase for currentSku that
     * setSubscription accepts emits the purchase, and every other case emits an error
     * notification. Example: currentSku "monthly" and a signed purchase whose skus are ["monthly"]
     * is acknowledged and emitted.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        MiscHelper.debug("Billing purchase updated: ${result.responseCode} $purchases")
        when (result.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> return
            BillingClient.BillingResponseCode.OK -> {
                val purchase = purchases?.find { it.skus.contains(currentSku) }
                // setSubscription must return true before acknowledging, so a purchase that could
                // not be recorded stays unacknowledged and is left for retryAcknowledgment to pick
                // up.
                if (purchase != null && isSignatureValid(purchase) && ConfigHelper.setSubscription(currentSku, context)) {
                    acknowledge(purchase)
                    purchaseEmitter.onNext(Notification.createOnNext(purchase))
                } else {
                    purchaseEmitter.onNext(Notification.createOnError(Exception("Purchase null:${purchase == null} or invalid")))
                }
            }
            else -> purchaseEmitter.onNext(Notification.createOnError(Exception(result.responseCode.toString())))
        }
    }

    /**
     * Emits at most one list and never calls onComplete. A non-OK query becomes an error whose
     * message is the response code.
     */
    fun getSubscriptionProducts(skuList: List<String>): Observable<List<SkuDetails>> {
        return Observable.create { emitter ->
            executeServiceRequest({
                val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()
                billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // A null details list is emitted as an empty list.
                        emitter.onNext(skuDetailsList ?: emptyList())
                    } else {
                        // tryOnError drops the error when the subscriber is already gone, instead
                        // of sending it to the global Rx error handler.
                        emitter.tryOnError(Exception(result.responseCode.toString()))
                    }
                }
            }, cantConnect = {
                // Billing not available on this device: no products rather than a failure
                if (it == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    emitter.onNext(emptyList())
                } else {
                    emitter.tryOnError(Exception("Can't connect to get billing products"))
                }
            })
        }
    }

    /** Takes the first signed subscription that the store holds; PurchaseNotFoundException when none. */
    fun retrieveExistingSubscription(): Observable<Purchase> {
        // Like the products query, this emits once and does not complete;
        // automaticallyRetrieveExistingSubscription relies on firstOrError to end it.
        return Observable.create { emitter ->
            executeServiceRequest({
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        emitter.tryOnError(Exception(result.responseCode.toString()))
                        return@queryPurchasesAsync
                    }
                    // Accepts any signed subscription, not only the configured one, and records
                    // the purchase's first SKU as the subscription.
                    val purchase = purchases.firstOrNull { isSignatureValid(it) }
                    if (purchase != null && ConfigHelper.setSubscription(purchase.skus.first(), context)) {
                        emitter.onNext(purchase)
                    } else {
                        emitter.tryOnError(PurchaseNotFoundException("No existing purchase found"))
                    }
                }
            }, cantConnect = {
                emitter.tryOnError(Exception("Can't connect to billing"))
            })
        }
    }

    /** At start-up: the subscription the store holds, if any, without asking the user. */
    fun automaticallyRetrieveExistingSubscription(): Single<Any> =
        retrieveExistingSubscription().firstOrError().map { it as Any }

    /**
     * The SKU is recorded before launching so the asynchronous result can be matched. If the
     * connection fails, the launch is dropped and nothing is emitted.
     */
    fun subscribe(activity: Activity, skuDetails: SkuDetails) {
        currentSku = skuDetails.sku
        executeServiceRequest({
            billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        })
    }

    /** Acknowledges the subscriptions that a lost connection left unacknowledged. */
    fun retryAcknowledgment() {
        // The query's response code is not checked. Only purchased, unacknowledged entries of the
        // returned list are acknowledged, and analytics mark them as retries.
        executeServiceRequest({
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, purchases ->
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                    .forEach { acknowledge(it, retry = true) }
            }
        })
    }

    /** Consumes the one-time products (gems) that were bought but not yet consumed. */
    fun retryConsume() {
        executeServiceRequest({
            // Pending items are left out by the PURCHASED filter; each consume result is only
            // logged.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases ->
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) { result, _ ->
                        MiscHelper.debug("Billing consume: ${result.responseCode}")
                    }
                }
            }
        })
    }

    /**
     * Purchases that are already acknowledged are skipped. The result only feeds analytics, where
     * retry tells the two call paths apart.
     */
    private fun acknowledge(purchase: Purchase, retry: Boolean = false) {
        if (purchase.isAcknowledged) return
        billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        ) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                analytics.trackSubscriptionAcknowledged(retry)
            } else {
                analytics.trackSubscriptionAcknowledgedFailed(retry)
            }
        }
    }

    /**
     * Verifies the purchase's raw JSON against its signature using the publicKey field.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean =
        PurchaseSecurity.verifyPurchase(publicKey, purchase.originalJson, purchase.signature)

    /** Runs request now if connected, else after a new connection; cantConnect gets the failure. */
    private fun executeServiceRequest(request: () -> Unit, cantConnect: (Int) -> Unit = {}) {
        // When connected, the request runs at once on the caller's thread. Each call made while
        // disconnected starts its own connection attempt.
        if (isBillingConnected) {
            request()
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                MiscHelper.debug("Billing Setup finished. Response code: ${result.responseCode}")
                // A failed setup leaves the flag false, so the next request tries to connect
                // again.
                isBillingConnected = result.responseCode == BillingClient.BillingResponseCode.OK
                if (isBillingConnected) request() else cantConnect(result.responseCode)
            }

            // The pending request is not replayed; the next executeServiceRequest call reconnects.
            override fun onBillingServiceDisconnected() {
                isBillingConnected = false
            }
        })
    }
}
