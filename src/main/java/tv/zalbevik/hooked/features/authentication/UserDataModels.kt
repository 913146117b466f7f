/*
 * Declares a single string constant whose value equals its own name.
 */
package tv.zalbevik.hooked.features.authentication

const val SUBSCRIPTION_STATUS = "SUBSCRIPTION_STATUS"
