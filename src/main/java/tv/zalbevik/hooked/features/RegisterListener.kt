/*
 * The callbacks HomeActivity implements to register, show the GDPR sheet, or report that
 * registration is not allowed.
 */
package tv.zalbevik.hooked.features

interface RegisterListener {
    fun register(email: String?, password: String?, accessToken: String?)
    fun showGDPR(email: String?, password: String?, accessToken: String?)
    fun cantRegister()
}
