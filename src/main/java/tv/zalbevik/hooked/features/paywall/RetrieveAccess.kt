package tv.zalbevik.hooked.features.paywall

/** user wants to retrieve their purchase */
object RetrieveAccess : PaywallIntent()
