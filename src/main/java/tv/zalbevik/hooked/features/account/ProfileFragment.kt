/*
 * Profile screen that renders ProfileState from a view model shared with the host activity and
 * sends ProfileIntent back through emitIntent. Each onResume emits Initialize, so the data is
 * requested again every time the screen returns to the front. ShowProfileState fills the continue,
 * watch-again and later rows, and fills conversations under an A/B test. Tapping a story emits
 * SelectStory, and the OpenStory state that follows starts the player or a paywall. See-all and
 * settings push fragments onto the parent's back stack, and removing a story goes through a
 * confirmation dialog that emits DeleteStory.
 */
package tv.zalbevik.hooked.features.account

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_profile.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.IFragment
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.Conversation
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH
import tv.zalbevik.hooked.features.chatbot.ChatbotActivity
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.features.story.StoryHelper
import tv.zalbevik.hooked.models.Story
import tv.zalbevik.hooked.models.canAccessContent

/**
 * Holds the same text as the literal key that openBrowseScreen stores the library type under.
 */
const val SEE_ALL_TYPE = "SeeAllType"

class ProfileFragment : IFragment<ProfileIntent, ProfileState, ProfileViewModel>() {

    private val analytics by inject<Analytics>()

    private val preferences by inject<SharedPreferences>()

    /**
     * sharedViewModel scopes the view model to the host activity rather than to this fragment.
     */
    override val viewModel: ProfileViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val fragment = inflater.inflate(R.layout.fragment_profile, container, false)
        Log.d("Profile", "oncreate")
        return fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingsBtn.setOnClickListener { openSettings() }
        Log.d("Profile", "onViewCreated")
    }

    override fun onResume() {
        super.onResume()
        // Requests fresh data on every resume, for example after coming back from a story or a
        // paywall.
        emitIntent(Initialize )
        Log.d("Profile", "onResume")
    }

    /**
     * Each state maps to one UI action; Ignore does nothing, while ShowAllStories and the profile
     * branch hide the loading overlay.
     */
    override fun render(state: ProfileState) {
        state.run {
            when (this) {
                is LoadingState -> progressOverlay.show()
                is ShowProfileState -> {
                    showProfile(continueStories, laterStories, againStories, conversations)
                }
                is OpenStory -> openStory(story)
                is OpenBrowseScreen -> openBrowseScreen(type)
                is Refresh -> refresh()
                is ShowAllStories -> progressOverlay.hide()
                is Ignore -> {}
            }
        }
    }

    private fun refresh() {
        // Redraws the continue and watch-again rows from the lists their adapters already hold,
        // without fetching new data.
        continueList.adapter?.notifyDataSetChanged()
        againList.adapter?.notifyDataSetChanged()
    }

    private fun showProfile(
        continueStories: List<Story>?,
        laterStories: List<Story>?,
        againStories: List<Story>?,
        conversations: List<Conversation>?
    ) {
        progressOverlay.hide()

        // The empty text shows only when all three story lists are null or empty; conversations
        // are not counted.
        if(continueStories.isNullOrEmpty() && laterStories.isNullOrEmpty() && againStories.isNullOrEmpty())
            emptyTxt.show()
        else emptyTxt.hide()

        // A null or empty list leaves that row's views as they were, because this block only ever
        // shows them.
        continueStories?.let {
            if (it.isNotEmpty()) {
                // The continue and later rows get the delete callback; the watch-again adapter
                // gets none, so its delete stays null.
                continueList.adapter = ProfileAdapter(it,LibraryType.CONTINUE, { story ->
                    analytics.trackProfileStorySelected(story.uid, LibraryType.CONTINUE.section)
                    emitIntent(SelectStory(story))
                }, { story, type -> showDeleteDialog(story, type) })
                continueList.show()
                continueTitle.show()
                continueSeeAll.show()
            }
        }

        againStories?.let {
            if (it.isNotEmpty()) {
                againList.adapter = ProfileAdapter(it, LibraryType.WATCH_AGAIN, { story
                    ->
                    analytics.trackProfileStorySelected(story.uid, LibraryType.WATCH_AGAIN.section)
                    emitIntent(SelectStory(story))
                })
                againList.show()
                againTitle.show()
                againSeeAll.show()
            }
        }

        laterStories?.let {
            if (it.isNotEmpty()) {
                laterList.show()
                laterTitle.show()
                laterSeeAll.show()
                laterList.adapter =
                    ProfileAdapter(it, LibraryType.LATER,{ story ->
                        analytics.trackProfileStorySelected(story.uid, LibraryType.LATER.section)
                        emitIntent(SelectStory(story))
                    }, { story, type -> showDeleteDialog(story, type) })
            }
        }

        // Conversations appear only in the chatbot_hfa test scenario and only when at least one
        // conversation exists.
        if (ABTest.isThisTestScenario("chatbot_hfa", context) && !conversations.isNullOrEmpty()) {
            conversationTitle.show()
            conversationsList.show()
            conversationsList.adapter =
                ConversationsAdapter(conversations, { conversation ->
                    val chatbotIntent = ChatbotActivity.getChatbotIntent(context!!, conversation.character.identity.uid,
                            conversation.id, CHAT_PATH.PROFILE, CHATBOT_NOTIFICATION_TYPE.PROFILE)
                    startActivity(chatbotIntent)
                })
            // When the newChatbotConvo preference is true, asks the HomeActivity host to refresh
            // the user; a null activity skips the call.
            if(preferences.getBoolean("newChatbotConvo", false)){
                (activity as HomeActivity?)?.refreshUser()
            }
        }

        // These listeners are set on every profile render, including for sections that stayed
        // hidden.
        continueSeeAll.setOnClickListener { emitIntent(SeeAll(LibraryType.CONTINUE)) }
        laterSeeAll.setOnClickListener { emitIntent(SeeAll(LibraryType.LATER)) }
        againSeeAll.setOnClickListener { emitIntent(SeeAll(LibraryType.WATCH_AGAIN)) }
    }

    private fun openStory(story: Story) {
        // Sets the reload flag before leaving. The story opens only if canAccessContent passes
        // with the stored preferences; otherwise the restricted-content paywall opens.
        StoryHelper.storyReload = true
        if (story.canAccessContent(preferences)) {
            activity?.run {
                Intent(this, StoryActivity::class.java).apply {
                    putExtra("storyId", story.objectId)
                    putExtra("navigationContext", NavigationContext.OTHER)
                    this@run.startActivity(this)
                    this@run.overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
                }
            }
        } else {
            showPaywall(PaywallType.RESTRICTED_CONTENT, story)
        }
    }

    private fun showPaywall(type: PaywallType, story: Story) {
        context?.let {
            // Uses request code 101. The multiple-paywall flag is true only when the story has a
            // video that reports it, and a null video gives false.
            startActivityForResult(PaywallActivity.newIntent(it, type, story.uid, story.video?.hasMultipleVideoPaywalls() == true), 101)
        }
    }

    private fun openBrowseScreen(type: LibraryType) {
        val browseFragment = BrowseFragment().apply {
            this.arguments = Bundle().apply {
                this.putSerializable("SeeAllType", type)
            }
        }

        // add rather than replace leaves this fragment underneath in the container, and back pops
        // the browse screen off again.
        parentFragmentManager.beginTransaction().run {
            add(R.id.container, browseFragment, browseFragment.javaClass.simpleName)
            addToBackStack(browseFragment.javaClass.simpleName)
            commit()
        }
        progressOverlay.hide()
    }

    private fun openSettings() {
        val profileFragment = SettingsFragment()
        parentFragmentManager.beginTransaction().run {
            add(R.id.container, profileFragment, profileFragment.javaClass.simpleName)
            addToBackStack(profileFragment.javaClass.simpleName)
            commit()
        }
    }

    /**
     * Confirming logs the removal, also logs a watch-later unselect for the later section only,
     * then emits DeleteStory. Cancel just closes the dialog.
     */
    private fun showDeleteDialog(story: Story, type: LibraryType) {
        AlertDialog.Builder(context).run {
            setPositiveButton("Remove from my list") { dialog, _ ->
                dialog.dismiss()
                analytics.trackStoryRemoved(story.uid, type.section)
                if (type == LibraryType.LATER) analytics.trackWatchLaterUnselected(story.uid)
                emitIntent(DeleteStory(story, type))
            }
            setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            create().apply {
                // Touches outside do not close the dialog, so the user must pick one of the two
                // buttons.
                setCanceledOnTouchOutside(false)
                show()
            }
        }
    }
}
