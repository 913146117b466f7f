/*
 * State shown as the restored-access dialog, which closes the activity with result 200.
 */
package tv.zalbevik.hooked.features.paywall

internal object PaywallAccessRetrievedState : PaywallState()
