/*
 * A data-free FeedIntent that HookedRecyclerView emits near the list end.
 */
package tv.zalbevik.hooked.features.feed

object NextPageFeed : FeedIntent()
