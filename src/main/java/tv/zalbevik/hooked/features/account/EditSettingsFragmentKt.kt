/*
 * SharedPreferences key for the data-privacy opt-out flag, where true means opted out.
 */
@file:JvmName("EditSettingsFragmentKt")

package tv.zalbevik.hooked.features.account

const val DATA_PRIVACY_OPT_OUT = "data_privacy_opt_out"
