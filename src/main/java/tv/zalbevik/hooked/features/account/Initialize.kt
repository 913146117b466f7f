/*
 * A ProfileIntent case with no data, shared as one object.
 */
package tv.zalbevik.hooked.features.account

object Initialize : ProfileIntent()
