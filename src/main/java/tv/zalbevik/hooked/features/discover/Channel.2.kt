package tv.zalbevik.hooked.features.discover

const val POPULAR_CHANNEL_NAME = "Popular"

/**
 * Row order in the channel list follows this list's order.
 */
val AVAILABLE_CHANNELS: ArrayList<Channel> = arrayListOf(
  Channel.ZALBEVIK_CHANNEL,
  Channel.LOVE_AS_DEEP_CHANNEL,
  Channel.NEW,
  Channel.ROMANCE_CHANNEL,
  Channel.HORROR_CHANNEL,
  Channel.MYSTERY_CHANNEL,
  Channel.COMEDY_CHANNEL,
  Channel.SCI_FI__CHANNEL,
)
