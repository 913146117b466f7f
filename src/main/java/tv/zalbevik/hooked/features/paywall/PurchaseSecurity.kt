package tv.zalbevik.hooked.features.paywall

import android.util.Base64
import tv.zalbevik.hooked.helpers.MiscHelper
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed by the store with the app's key (SHA1withRSA over the
 * purchase's original JSON). Anything unsigned, malformed or not matching is refused.
 */
object PurchaseSecurity {

    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (signedData.isEmpty() || base64PublicKey.isEmpty() || signature.isEmpty()) return false
        return try {
            val key: PublicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            MiscHelper.debug("Purchase signature: ${e.message}")
            false
        }
    }
}
