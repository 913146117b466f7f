/*
 * Thrown when no valid existing subscription purchase is found.
 */
package tv.zalbevik.hooked.core

class PurchaseNotFoundException(message: String) : Exception(message)
