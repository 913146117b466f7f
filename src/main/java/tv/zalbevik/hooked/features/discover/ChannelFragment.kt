/*
 * Shows a list of channels followed by search, privacy and help entries, over a blurred snapshot
 * of the host activity's dashboard, with a button for choosing a language. onViewCreated sets up
 * the blur, the click handlers and the list, in that order. onResume reads the "language"
 * preference again each time, so a change made in LanguagesActivity appears when the user comes
 * back. Channel taps and background taps become DiscoverIntents passed to the view model shared
 * with the activity. The other entries open activities with a slide-up transition.
 */
package tv.zalbevik.hooked.features.discover

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import jp.wasabeef.blurry.Blurry
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.activities.HelpActivity
import tv.zalbevik.hooked.activities.LanguagesActivity
import tv.zalbevik.hooked.activities.SearchActivity
import tv.zalbevik.hooked.core.common.onClick
import tv.zalbevik.hooked.features.discover.adapter.ChannelAdapter
import tv.zalbevik.hooked.features.settings.SettingsActivity
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Language

class ChannelFragment : Fragment() {

    /**
     * sharedViewModel scopes the view model to the host activity, so intents sent from here reach
     * the same instance the activity and its other fragments use.
     */
    private val discoverViewModel: DiscoverViewModel by sharedViewModel()
    private val sharedPreferences: SharedPreferences by inject()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_channel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Blur the dashboard behind the channel list into the background image.
        val backgroundImage = requireView().findViewById<ImageView>(R.id.imageBg)
        // If the activity has no dashboard_parent_view, no blur is applied and the background
        // image stays as the layout sets it.
        activity?.findViewById<View>(R.id.dashboard_parent_view)?.let {

            if (backgroundImage != null) {
                // The capture is taken of the dashboard as it is drawn now and is downscaled 8
                // times before a radius-30 blur. The fully transparent color adds no tint. async
                // sets the image later, off the main thread.
                Blurry.with(context)
                    .radius(30)
                    .sampling(8)
                    .color(Color.argb(0, 0, 0, 0))
                    .async()
                    .capture(it)
                    .into(backgroundImage)
            }
        }

        // Get clicks for closing channels / channel area.
        requireView().findViewById<ConstraintLayout>(R.id.channelLayout).setOnClickListener {
            // This only fires for taps that no child view consumes, such as taps on the empty area
            // around the list.
            emitIntent(CloseChannels)
        }

        // Get clicks to show languages, on the text and the image.
        onClick(
            requireView().findViewById<TextView>(R.id.languagesButton),
            requireView().findViewById<ImageView>(R.id.imageViewLng),
        ) { showLanguages() }

        // This needs the inflated view, so it can only run after onCreateView has returned a
        // layout.
        showChannels()
    }

    override fun onResume() {
        super.onResume()

        // "en" is used when no language has been stored yet.
        val effectiveLanguage = Language.getLanguageByIso(sharedPreferences.getString("language", "en"))
        with(requireView()) {
            findViewById<TextView>(R.id.languagesButton).text = effectiveLanguage.name
            findViewById<ImageView>(R.id.imageViewLng).setImageDrawable(effectiveLanguage.getIcon(this@ChannelFragment.context))
        }

    }

    override fun onDestroy() {
        MiscHelper.debug("GenreActivity destroy")
        super.onDestroy()
    }

    /**
     * Every view model action from this fragment goes through here.
     */
    private fun emitIntent(intent: DiscoverIntent) {
        discoverViewModel.processIntent(intent)
    }

    /**
     * A new adapter is built on each call. For example, channels [A, B titled popular,
     * ZALBEVIK_CHANNEL] become [A, ZALBEVIK_CHANNEL, SEARCH, PRIVACY, HELP].
     */
    private fun showChannels() {

        // Drops channels titled as the popular genre, except ZALBEVIK_CHANNEL, which is kept
        // even with that title. The order of AVAILABLE_CHANNELS is kept.
        val categoryList = ArrayList(
            AVAILABLE_CHANNELS
                .filterNot { it.title == R.string.genre_popular && it != Channel.ZALBEVIK_CHANNEL }
                .map { CategoryChannelWrapper(Category.CHANNEL, it) }
        )

        // Append the search / privacy / help menu items after the channels.
        addOtherMenuItems(categoryList)

        requireView().findViewById<RecyclerView>(R.id.listGenres).adapter = ChannelAdapter(categoryList) {
            when (it.type) {
                Category.CHANNEL -> {
                    // Every CHANNEL entry built above is given its channel, so the non-null
                    // assertion holds for these entries.
                    emitIntent(ChangeDiscoverGenre(it.channel!!))
                }

                Category.PRIVACY, Category.HELP -> { // other menu items that share info
                    // activity is null once the fragment is detached, and then the tap does
                    // nothing.
                    activity?.run {
                        val intent = Intent(this, HelpActivity::class.java)
                        // Both items open HelpActivity and differ only in the "type" extra.
                        intent.putExtra("type", if (it.type == Category.PRIVACY) "Privacy" else "Help")
                        startActivity(intent)
                        overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change)
                    }
                }

                Category.SEARCH -> {
                    activity?.run {
                        // The activity's own startActivityForResult is called, so result 1001 is
                        // delivered to the host activity and not to this fragment.
                        startActivityForResult(Intent(this, SearchActivity::class.java), 1001)
                        // could very well have animation down or otherwise here
                        overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change)
                    }
                }

                Category.DEBUG_SETTINGS -> {
                    activity?.run {
                        startActivity(Intent(this, SettingsActivity::class.java))
                        // could very well have animation down or otherwise here
                        overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change)
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * The entries are appended in a fixed order after the channels, and none of them carries a
     * channel.
     */
    private fun addOtherMenuItems(categoriesList: ArrayList<CategoryChannelWrapper>) {
        categoriesList.add(CategoryChannelWrapper(Category.SEARCH))
        categoriesList.add(CategoryChannelWrapper(type = Category.PRIVACY))
        categoriesList.add(CategoryChannelWrapper(type = Category.HELP))
    }

    private fun showLanguages() {
        activity?.run {
            // Request code 1002 keeps the language result apart from search's 1001 in the host
            // activity.
            startActivityForResult(Intent(this, LanguagesActivity::class.java), 1002)
            overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change)
        }
    }
}
