/*
 * A ProfileState case with no data, shared as a single object.
 */
package tv.zalbevik.hooked.features.account

object LoadingState : ProfileState()
