package tv.zalbevik.hooked.core.network

/**
 * Stories of a feed, as a Parse function result.
 */
data class FeedStoriesResult(val stories: List<NewStory>) : Result()
