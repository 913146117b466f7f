/*
 * Callback interface with a single no-argument method, onLogOut, for implementers to handle.
 */
package tv.zalbevik.hooked.features.account

interface LogOutListener {
    fun onLogOut()
}
