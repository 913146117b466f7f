/*
 * A StoryActivity subclass that adds no members, so all of its behaviour is inherited from
 * StoryActivity.
 */
package tv.zalbevik.hooked.features.story

class LandscapeStoryActivity : StoryActivity()
