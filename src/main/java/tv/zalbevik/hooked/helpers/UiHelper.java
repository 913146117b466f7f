package tv.zalbevik.hooked.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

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
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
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
}
