/*
 * Marker type for the user actions that views pass to an IModel.
 */
package tv.zalbevik.hooked.core

interface Intent
