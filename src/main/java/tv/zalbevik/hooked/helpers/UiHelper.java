package tv.zalbevik.hooked.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.models.Story;
import tv.zalbevik.hooked.util.NumberAbbreviation;

/**
 * The current screen, and the dialogs and animations that screens share.
 */
public class UiHelper {
    /** The screen in front. */
    public static Activity activity;
    /** A screen whose preferences the helpers read; set with activity. */
    public static Activity configActivity;

    public static void init(Activity activity) {
        UiHelper.activity = activity;
        UiHelper.configActivity = activity;
    }

    /** Fades the view to the alpha, then gives it the visibility; fading out ends at alpha 0. */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    public static void showAlertDialog(String message, Context context) {
        showAlertDialog(null, message, context);
    }

    public static void showAlertDialog(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows a dialog on the screen in front; may be called from any thread. */
    public static void showModalMessage(final String title, final String message) {
        activity.runOnUiThread(() -> showAlertDialog(title, message, activity));
    }

    private static void setVisibility(Activity screen, int viewId, int visibility) {
        View view = screen.findViewById(viewId);
        if (view != null) view.setVisibility(visibility);
    }

    /** The spinner of the screen in front; may be called from any thread. */
    public static void showSpinner() {
        activity.runOnUiThread(() -> setVisibility(activity, R.id.loadingSpinner, View.VISIBLE));
    }

    public static void hideSpinner() {
        activity.runOnUiThread(() -> setVisibility(activity, R.id.loadingSpinner, View.GONE));
    }

    public static void showLoadingLayout() {
        showLoadingLayout(activity);
    }

    public static void showLoadingLayout(Activity screen) {
        setVisibility(screen, R.id.loadingLayout, View.VISIBLE);
    }

    public static void hideLoadingLayout() {
        hideLoadingLayout(activity);
    }

    public static void hideLoadingLayout(Activity screen) {
        setVisibility(screen, R.id.loadingLayout, View.GONE);
    }

    public static void hideErrorLayout() {
        setVisibility(activity, R.id.errorLayout, View.GONE);
    }

    /** The channel has no story to show; may be called from any thread. */
    public static void showChannelError() {
        showError(R.string.channel_error);
    }

    /** The server cannot be reached; may be called from any thread. */
    public static void showInternetError() {
        showError(R.string.InternetErrorText);
    }

    private static void showError(final int messageId) {
        activity.runOnUiThread(() -> {
            setVisibility(activity, R.id.loadingSpinner, View.GONE);
            setVisibility(activity, R.id.errorLayout, View.VISIBLE);
            ((TextView) activity.findViewById(R.id.errorText)).setText(messageId);
        });
    }

    /** The reader's bar with the story's actions. */
    public static void showMainActionBar() {
        setVisibility(activity, R.id.mainActionBar, View.VISIBLE);
    }

    /** Shows the block that leads to the next story, and returns that story; from any thread. */
    public static Story showNextMessageLayout() {
        activity.runOnUiThread(() -> {
            setVisibility(activity, R.id.nextStoryPreview, View.VISIBLE);
            setVisibility(activity, R.id.nextStoryBlock, View.VISIBLE);
        });
        return Story.getNextStory();
    }

    /** The love and comment counts of the story on the reader's buttons. */
    public static void updateSocialButtonInfo(Story story) {
        ((Button) activity.findViewById(R.id.buttonLove)).setText(NumberAbbreviation.format(story.getLoveCount()));
        ((Button) activity.findViewById(R.id.buttonComments)).setText(NumberAbbreviation.format(story.getCommentCount()));
    }

    /** Asks for a rating in the store, once the user has read a few stories. */
    public static void showRateMe(final Activity screen) {
        new AlertDialog.Builder(screen)
                .setTitle(R.string.rate_me_title)
                .setMessage(R.string.rate_me_message)
                .setPositiveButton(R.string.rate_me_rate, (dialog, which) -> MiscHelper.openStorePage(screen))
                .setNegativeButton(R.string.rate_me_later, null)
                .show();
    }
}
