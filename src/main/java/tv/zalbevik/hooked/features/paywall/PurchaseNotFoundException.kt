/*
 * An Exception subclass that carries only a message and adds no other state.
 */
package tv.zalbevik.hooked.features.paywall

class PurchaseNotFoundException(message: String) : Exception(message)
