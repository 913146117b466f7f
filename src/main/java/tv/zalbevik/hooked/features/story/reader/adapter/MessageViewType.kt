/*
 * Enumerates the reader's row kinds, each paired with a distinct integer code.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

enum class MessageViewType(val type: Int) {
    TEXT(0),
    IMAGE(1),
    IMAGE_UNSUB(2),
    VIDEO(3),
    TYPING(4),
    SEPARATOR(5),
    NARATION(6),
    BLANK_FOOTER(7),
    STORY_END(8)
}
