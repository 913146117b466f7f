/*
 * Shows a two-column, paged grid of stories and sends user actions to a view model as intents,
 * then draws each state the view model sends back. onCreate sets up the grid, the adapter, the
 * endless-scroll listener and the click handlers, and each of these only emits an intent. render
 * passes each state to one UI method. The scroll listener's loading flag is set on
 * DiscoverLoadingState and cleared by showFeed, showNext and handleError. A channel fragment is
 * laid over the dashboard to pick a genre, and it is removed when a feed arrives, on errors, or on
 * an OK result for request 1001.
 */
package tv.zalbevik.hooked.features.discover

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.parse.ParseUser
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_dashboard.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.activities.RegisterManuallyActivity
import tv.zalbevik.hooked.activities.SignInActivity
import tv.zalbevik.hooked.analytics.AmplitudeAnalytics
import tv.zalbevik.hooked.core.IView
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.onClick
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.features.discover.adapter.DiscoverAdapter
import tv.zalbevik.hooked.features.initialization.InitializationRepository
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.helpers.UiHelper
import tv.zalbevik.hooked.helpers.UserHelper
import tv.zalbevik.hooked.models.Story

class DiscoverActivity : IView<DiscoverIntent, DiscoverState, DiscoverViewModel>() {


    private val amplitudeAnalytics: AmplitudeAnalytics by inject()
    private val initialization: InitializationRepository by inject()
    override val viewModel: DiscoverViewModel by viewModel()
    override val preferences: SharedPreferences by inject()
    private var disposables = CompositeDisposable()

    private lateinit var scrollListener: DiscoverEndlessScrollListener
    private lateinit var listStoriesAdapter: DiscoverAdapter
    /**
     * One instance is kept for the activity's whole life, so showGenres can check isAdded on it
     * and closeChannels removes that same instance.
     */
    private val channelFragment = ChannelFragment()

    companion object {
        // Lives in the companion, so it is shared by every instance: it is true from any onCreate
        // until any onDestroy, and destroying a second instance resets it to false.
        var isCreated : Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // Runs on every onCreate, before the first intent is emitted.
        initialization.refreshConfig()

        // IView renders the view model's states on the main thread, after onCreate: render reads
        // scrollListener and listStoriesAdapter, which are only assigned further down.

        //Trigger initialization of stories
        emitIntent(InitializeDiscover)

        isCreated = true

        // Two columns that scroll vertically.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        discoverGrid.layoutManager = layoutManager
        // The adapter starts empty. Story taps go through the view model as SelectCoverStory rather
        // than opening the story directly.
        listStoriesAdapter = DiscoverAdapter(ArrayList<Story>()) { story: Story -> emitIntent(SelectCoverStory(story))}

        discoverGrid.adapter = listStoriesAdapter

        //Setup load more handler
        scrollListener = object : DiscoverEndlessScrollListener(layoutManager) {
            // page and totalItemsCount are not used here. Only NextPageDiscover is emitted, so
            // which page comes next is left to the view model.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                MiscHelper.debug("Paging onLoadMore")
                emitIntent(NextPageDiscover)
            }
        }

        discoverGrid.addOnScrollListener(scrollListener)

        //Setup click listeners
        onClick(genreLabel, showGenresButton) { showGenres() }
        profileButton.setOnClickListener { emitIntent(ClickSmiley)}
    }

    override fun onResume() {
        super.onResume()

        // The profile image is loaded only for users who have completed registration. Otherwise
        // the button keeps its current image, such as the emoji set on logout.
        if(UserHelper.isUserRegisterComplete()) {
            val profileButton = findViewById<View>(R.id.profileButton) as ImageView
            UserHelper.loadProfileImage(this, profileButton, "Small")
        }

    }

    override fun onDestroy() {
        disposables.dispose()
        isCreated = false

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result for 1001 closes the channel picker, and an OK result for 1002 emits
        // ChangeLanguage. Any other code, or any result other than OK, is ignored.
        if (requestCode == 1001) {
            MiscHelper.debug("1001")
            if (resultCode == RESULT_OK)
                closeChannels()
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK)
                emitIntent(ChangeLanguage)
        }
    }

    /**
     * States not listed fall to else and leave the UI unchanged.
     */
    override fun render(state: DiscoverState) {
        when(state)
        {
            //Setup UI while loading
            is DiscoverLoadingState -> {
                // Marks the listener as loading. Every path that ends a load (showFeed, showNext,
                // handleError) clears this flag again.
                scrollListener.setLoading(true)
                UiHelper.showLoadingLayout(this)
            }

            //Setup the UI for States
            is DiscoverShowFeedState -> {showFeed(state.stories, state.channel)}
            is ShowNextPageState -> {showNext(state.stories)}
            is OpenStoryState -> {openStory(state.story)}
            is OpenProfileState -> {openProfile()}
            is OpenSignInState -> {openSignIn()}
            is CloseChannelsState -> {closeChannels()}
            is DiscoverErrorState -> {handleError()}
            else -> {}
        }
    }

    /**
     * Passes only the story's uid and a fromDiscover flag, and fades between the screens.
     */
    private fun openStory(story: Story)
    {
        val intent = Intent(this, StoryActivity::class.java)
        intent.putExtra(STORY_UID_EXTRA, story.uid)
        intent.putExtra("fromDiscover", true)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Replaces the whole list and jumps back to the top. Popular is detected by comparing the
     * channel's title resource id with R.string.genre_popular.
     */
    private fun showFeed(stories: ArrayList<Story>, channel: Channel)
    {

        closeChannels()

        // For any channel other than Popular, genreName takes that channel's title, background and
        // text color, and the label takes the place of the genres button. Popular shows the button
        // instead.
        if (channel.title != R.string.genre_popular)
        {
            genreName.setText(channel.title)
            genreName.setBackgroundResource(channel.backRes)
            genreName.setTextColor(ContextCompat.getColor(this, channel.fontColor))

            genreLabel.show()
            showGenresButton.hide()
        }
        else
        {
            genreLabel.hide()
            showGenresButton.show()
        }

        scrollListener.setLoading(false)
        listStoriesAdapter.changeData(stories)

        discoverGrid.scrollToPosition(0)
        UiHelper.hideLoadingLayout(this)
    }

    /**
     * Appends the page to the adapter instead of replacing the list, and keeps the scroll position
     * where it is.
     */
    private fun showNext(stories: List<Story>)
    {
        scrollListener.setLoading(false)
        listStoriesAdapter.addData(stories)

        UiHelper.hideLoadingLayout(this)
    }

    private fun showGenres() {
        // Adding a fragment that is already added throws, so repeated taps on the genre controls
        // add it only once.
        if (!channelFragment.isAdded()) {
            supportFragmentManager.beginTransaction()
                .add(R.id.dashboard_parent_view, channelFragment)
                .commit()

            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    private fun closeChannels() {
        supportFragmentManager.beginTransaction().remove(channelFragment).commit()
    }

    /**
     * Records the login start with the class's simple name, DiscoverActivity, as the screen.
     */
    private fun openSignIn() {
        val screen = this.javaClass.simpleName
        amplitudeAnalytics.trackLoginInitiated(screen)

        val intent = Intent(this, SignInActivity::class.java)
        startActivity(intent)
    }

    private fun openProfile() {
        // The dialog items are indexed 0 for edit profile, 1 for logout and 2 for cancel. The
        // click handler below branches on these indexes.
        val buttons = arrayOf<CharSequence>(getString(R.string.settingsedit_profile), getString(R.string.settingslogout), getString(R.string.edit_profile_edit_picture_cancel))

        val b = AlertDialog.Builder(this)
        b.setTitle(getString(R.string.settingstitle))
        b.setItems(buttons) { dialog, item ->
            if (item == 0) {
                val intent = Intent(this, RegisterManuallyActivity::class.java)
                // The edit screen is filled in from the current Parse user's firstName and
                // lastName fields, username and email, with edit set to true.
                val user = ParseUser.getCurrentUser()

                intent.putExtra("first_name", user.getString("firstName"))
                intent.putExtra("last_name", user.getString("lastName"))
                intent.putExtra("name", user.getUsername())
                intent.putExtra("email", user.getEmail())
                intent.putExtra("edit", true)
                startActivity(intent)
            } else if (item == 1) {
                // After logout the profile button goes back to the emoji drawable, because
                // onResume no longer loads a photo for this user.
                UserHelper.logout(applicationContext)
                (findViewById<View>(R.id.profileButton) as ImageView).setImageResource(R.drawable.btn_profile_emoji)
            } else if (item == 2) {
                dialog.cancel()
            } else {
                dialog.cancel()
            }
        }
        b.setCancelable(true)
        b.create().show()
    }

    /**
     * Clears the same UI state a successful load would, so the grid can accept another load.
     */
    private fun handleError()
    {
        closeChannels()
        scrollListener.setLoading(false)
        UiHelper.hideLoadingLayout(this)

        // With no connection, the internet title and text are shown. Otherwise the generic error
        // string becomes the title, and the message is empty.
        if( !MiscHelper.isInternetAvailable(this)) {
            val title = getString(R.string.InternetErrorTitle)
            val msg = getString(R.string.InternetErrorText)

            showModalMessage(title, msg)
        } else {
            val msg = getString(R.string.generic_error)
            showModalMessage(msg, "")
        }
    }

    private fun showModalMessage(title: String, msg: String)
    {
        // Skips the dialog when the activity is finishing, because there is no longer a window to
        // attach it to.
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(msg)
                .setTitle(title)

            builder.setCancelable(true)
            builder.setPositiveButton("Ok") { dialog, _ ->  dialog.cancel()  }

            val dialog = builder.create()
            dialog.show()
        }
    }
}
