/*
 * Holds string pairs under one property, anonymous, as a map from string keys to string values.
 */
package tv.zalbevik.hooked.features.authentication

data class AnonymousAuthData(val anonymous: Map<String, String>)
