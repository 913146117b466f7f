/*
 * Plain value record of a store purchase: identifiers, encoded receipt data, dates, country, test
 * settings, and whether it is active.
 */
package tv.zalbevik.hooked.features.paywall

data class IAPReceipt(
    val androidID: String,
    val receiptDataBase64Encoded: String,
    val productIdentifier: String,
    val inSandboxEnvironment: Boolean,
    val purchaseDate: String,
    val expirationDate: String,
    val country: String,
    val splitTests: String,
    val ftuxMood: String,
    val appsFlyerUID: String,
    val isActive: Boolean
)
