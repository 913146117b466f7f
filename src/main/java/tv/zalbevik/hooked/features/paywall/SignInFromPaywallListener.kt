package tv.zalbevik.hooked.features.paywall

/**
 * The callback passes no user data, so implementers read the signed-in state themselves.
 */
interface SignInFromPaywallListener {
  /**
   * callback for when an authenticated user is created or logged in.
   */
  fun afterRegisterOrSignIn()
}
