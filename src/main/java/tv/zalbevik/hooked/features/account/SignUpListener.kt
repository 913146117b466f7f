/*
 * Callbacks for the email flow: verifying the email, logging in with a password, and resetting the
 * password.
 */
package tv.zalbevik.hooked.features.account

interface SignUpListener {
  fun verifyEmail(email: String)
  fun loginWithEmail(password: String)
  fun resetPassword()
}
