package tv.zalbevik.hooked.core.common

import androidx.recyclerview.widget.LinearSnapHelper

/**
 * Settles a carousel on an item after a fling or a drag.
 */
class ItemSnapHelper : LinearSnapHelper()
