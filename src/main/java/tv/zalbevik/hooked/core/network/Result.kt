/*
 * Being sealed, its subclasses form a fixed set, and ParseResponse bounds its type parameter by
 * it.
 */
package tv.zalbevik.hooked.core.network

sealed class Result
