/*
 * Carries a mutable ArrayList of NewStory objects as its only field.
 */
package tv.zalbevik.hooked.core.network

data class SeeAllDiscoverResponse(val stories: ArrayList<NewStory>)
