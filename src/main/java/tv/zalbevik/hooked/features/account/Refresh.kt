/*
 * Singleton profile state emitted on Resume and on some deletions.
 */
package tv.zalbevik.hooked.features.account

object Refresh : ProfileState()
