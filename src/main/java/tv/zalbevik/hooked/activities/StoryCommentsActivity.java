/*
 * Shows the comments of one story, identified by the storyId extra, and lets the user post, reply
 * to, report, unreport and delete them. Comments load in pages of COMMENTS_PER_REQUEST on
 * background threads: offset 0 in onCreate, then the list's size as offset whenever the endless
 * scroll listener asks for more, each page being appended to itemArray on the UI thread. The swipe
 * menu depends on the row's view type: 0 for another user's comment, 1 for the user's own, 2 for
 * one the user flagged. Posting, reporting and unreporting call SocialHelper off the UI thread and
 * apply results with runOnUiThread, with the progress overlay shown meanwhile.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import org.json.JSONArray;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.CommentsAdapter;
import tv.zalbevik.hooked.helpers.EndlessScrollListener;
import tv.zalbevik.hooked.helpers.MiscHelper;
import tv.zalbevik.hooked.helpers.SocialHelper;
import tv.zalbevik.hooked.helpers.UiHelper;
import tv.zalbevik.hooked.helpers.UserHelper;
import tv.zalbevik.hooked.models.Comment;
import tv.zalbevik.hooked.models.Story;

public class StoryCommentsActivity extends Activity {
    /**
     * Overlay shown while a server call runs; onCreate shows it for the first page and the
     * getComments(0) response hides it.
     */
    private View progressOverlay;


    /**
     * Uid of the story whose comments are shown, taken from the storyId extra.
     */
    public String storyUid = "";

    /**
     * Rows backing commentAdapter. A comment posted here is inserted at index 0 and loaded pages
     * are appended, always on the UI thread.
     */
    public ArrayList<Comment> itemArray;
    public CommentsAdapter commentAdapter;

    /**
     * Page size for each retrieveCommentsByStory call. Example: after two full pages the scroll
     * listener requests 20 comments at offset 40.
     */
    public int COMMENTS_PER_REQUEST = 20;


    // Lifecycle functions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_comments);

        final String _storyId = getIntent().getStringExtra("storyId");
        // Without a story id nothing is set up; return stops the rest of onCreate, which would
        // otherwise use the missing id.
        if (_storyId == null) {
            finish();
            return;
        }
        storyUid = _storyId;

        // Profile image.
        ImageView profileButton = (ImageView)findViewById(R.id.imageProfile);
        UserHelper.loadProfileImage(this, profileButton, "Small");

        progressOverlay = findViewById(R.id.progress_overlay);

        EditText commentInput = findViewById(R.id.commentInput);
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done with non-empty text posts; other cases return false.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0) {
                    UiHelper.animateView(progressOverlay, View.VISIBLE, 0.4f, 300);

                    final String text = v.getText().toString();
                    // The box is cleared at once and refilled with the same text if the save
                    // returns null.
                    v.setText("");

                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread; a null result sends control to the branch
                            // that restores the typed text.
                            final Comment comments = SocialHelper.saveComment(storyUid, text);
                            if (comments != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The new comment goes to the top of the list.
                                            itemArray.add(0, comments);
                                            commentAdapter.notifyDataSetChanged();
                                        } catch (ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }

                                        // The locally saved story's count is raised by one and it
                                        // is marked commented; a story not found locally is
                                        // skipped.
                                        Story story = Story.getStoryById(storyUid);
                                        if (story != null) {
                                            story.setCommentCount(story.getCommentCount() + 1);
                                            story.setIsCommented(1);
                                            story.save();
                                        }

                                        UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) findViewById(R.id.commentInput)).setText(text);
                                        UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                                    }
                                });
                            }
                        }
                    }).start();

                    return true;
                } else {
                    return false;
                }
            }
        });

        itemArray = new ArrayList<>();
        commentAdapter = new CommentsAdapter(this, itemArray);
        SwipeMenuListView listComments = (SwipeMenuListView)findViewById(R.id.listComments);
        listComments.setAdapter(commentAdapter);

        // Menu items are added in order, and that order is what the click listener below reads as
        // index 0 and 1.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item;

                // Any other view type gets no menu items.
                switch (menu.getViewType()) {
                    case 0:
                        // user comment
                        // reply
                        item = new SwipeMenuItem(getApplicationContext());
                        item.setBackground(R.color.comments_reply);
                        item.setWidth(200);
                        item.setTitle(getString(R.string.comments_reply));
                        item.setTitleSize(16);
                        item.setTitleColor(Color.WHITE);
                        menu.addMenuItem(item);

                        // report
                        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                        deleteItem.setBackground(R.color.comments_report);
                        deleteItem.setWidth(200);
                        deleteItem.setTitle(getString(R.string.comments_report));
                        deleteItem.setTitleSize(16);
                        deleteItem.setTitleColor(Color.WHITE);
                        menu.addMenuItem(deleteItem);
                        break;
                    case 1:
                        // my comment
                        // delete
                        item = new SwipeMenuItem(getApplicationContext());
                        item.setBackground(R.color.comments_delete);
                        item.setTitleColor(Color.WHITE);
                        item.setWidth(200);
                        item.setTitleSize(17);
                        item.setTitle(getString(R.string.comments_delete));
                        menu.addMenuItem(item);
                        break;
                    case 2:
                        // comment flagged as abusage by me
                        // reply
                        item = new SwipeMenuItem(getApplicationContext());
                        item.setBackground(R.color.comments_reply);
                        item.setWidth(200);
                        item.setTitle(getString(R.string.comments_reply));
                        item.setTitleSize(16);
                        item.setTitleColor(Color.WHITE);
                        menu.addMenuItem(item);

                        // unreport
                        SwipeMenuItem unReport = new SwipeMenuItem(getApplicationContext());
                        unReport.setBackground(R.color.comments_report);
                        // 250 wide against 200 for the other items.
                        unReport.setWidth(250);
                        unReport.setTitle(getString(R.string.comments_unreport));
                        unReport.setTitleSize(16);
                        unReport.setTitleColor(Color.WHITE);
                        menu.addMenuItem(unReport);
                        break;
                }
            }
        };
        listComments.setMenuCreator(creator);
        listComments.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        // Each load request fetches the page that starts at the current row count.
        listComments.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                getComments(itemArray.size());
                return true;
            }
        });
        listComments.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the tapped item's place in the row's menu as built above: index 0 is
                // delete for view type 1 and reply otherwise; index 1 is report for type 0 and
                // unreport for type 2.
                switch (index) {
                    case 0:
                        // my comment - delete
                        if (menu.getViewType() == 1) {
                            deleteComment(position);

                            // user comment - reply
                        } else {
                            Comment comment = itemArray.get(position);
                            EditText commentInput = findViewById(R.id.commentInput);
                            // Reply only prefills the box, for example "@sam: " for nickname sam,
                            // moves the cursor to the end and asks for the keyboard; nothing is
                            // sent until Done.
                            commentInput.setText("@" + comment.getUserNickName() + ": ");
                            commentInput.requestFocus();
                            commentInput.setSelection(commentInput.getText().length());

                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                        break;

                    case 1:
                        // report
                        Comment comment = itemArray.get(position);
                        if (menu.getViewType() == 0) {
                            report(position);

                            // flagged comment - unreport
                        } else if(menu.getViewType() == 2) {
                            unReport(position);
                        }
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        // Hidden by the first getComments response, whether it returns comments or null.
        UiHelper.animateView(progressOverlay, View.VISIBLE, 0.4f, 300);
        getComments(0);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }


    // Comment functions

    public void report(final int position) {
        UiHelper.animateView(progressOverlay, View.VISIBLE, 0.4f, 300);
        final Comment comment = itemArray.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The comment is read by position before the worker starts. The server returns the
                // updated flaggers list, which replaces the comment's list before the row is
                // redrawn.

                final JSONArray inappropriateContentFlaggers = SocialHelper.reportCommentActivity(comment.getUid());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            comment.setInappropriateContentFlaggers(inappropriateContentFlaggers);

                            // indexOf finds the comment's current row, which can differ from
                            // position if rows changed while the request ran; a comment no longer
                            // listed is not set, but the adapter still refreshes.
                            int current = itemArray.indexOf(comment);
                            if (current >= 0) {
                                itemArray.set(current, comment);
                            }
                            commentAdapter.notifyDataSetChanged();
                        } catch (ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }

                        UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                    }
                });
            }
        }).start();
    }
    /**
     * Same flow as report but calls unReportCommentActivity; the returned list is logged only when
     * non-null, since a null one raises the caught NullPointerException.
     */
    public void unReport(final int position){
        UiHelper.animateView(progressOverlay, View.VISIBLE, 0.4f, 300);
        final Comment comment = itemArray.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONArray inappropriateContentFlaggers = SocialHelper.unReportCommentActivity(comment.getUid());
                try {
                    MiscHelper.debug("AFTER: " + inappropriateContentFlaggers.toString());
                } catch (NullPointerException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The returned list replaces the comment's flaggers, null included,
                            // before the row redraws.
                            comment.setInappropriateContentFlaggers(inappropriateContentFlaggers);
                            int current = itemArray.indexOf(comment);
                            if (current >= 0) {
                                itemArray.set(current, comment);
                            }
                            commentAdapter.notifyDataSetChanged();
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                    }
                });
            }
        }).start();
    }

    /**
     * Calls SocialHelper.deleteComment on the calling thread, then removes the row locally; a
     * NullPointerException from the call is logged and the row is still removed.
     */
    public void deleteComment(int position) {
        try {
            SocialHelper.deleteComment(itemArray.get(position).getUid());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            if (itemArray.size() > position) {
                itemArray.remove(position);
                commentAdapter.notifyDataSetChanged();
            }
        } catch (ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }
    }

    /**
     * Loads one page starting at offset on a new thread and appends it. Only the offset 0 call
     * hides the overlay, so later pages load without it. Example: with 20 rows shown, the scroll
     * listener calls getComments(20) and the next page goes after them.
     */
    public void getComments(final int offset) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Comment> comments = SocialHelper.retrieveCommentsByStory(storyUid, COMMENTS_PER_REQUEST, offset);
                // A null page adds nothing; at offset 0 the overlay is still hidden, and at later
                // offsets the null is ignored.
                if (comments != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                itemArray.addAll(comments);
                                commentAdapter.notifyDataSetChanged();
                            } catch (ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }

                            if (offset == 0) {
                                UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                            }
                        }
                    });
                } else if (offset == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                        }
                    });
                }
            }
        }).start();
    }

    public void closeClick(View v) {
        finish();
    }
}
