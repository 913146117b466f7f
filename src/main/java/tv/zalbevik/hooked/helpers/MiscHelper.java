package tv.zalbevik.hooked.helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import tv.zalbevik.hooked.R;

/**
 * Small helpers that the whole app shares.
 */
public class MiscHelper {

    public static void debug(String message) {
        Log.d("Hooked", String.valueOf(message));
    }

    /** The country of the mobile network, else of the locale, upper case. */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getNetworkCountryIso() : null;
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        return country.toUpperCase(Locale.US);
    }

    /** 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st. */
    public static String addOrdinalNumberSuffix(int number) {
        int lastTwo = number % 100;
        if (lastTwo >= 11 && lastTwo <= 13) return number + "th";
        switch (number % 10) {
            case 1: return number + "st";
            case 2: return number + "nd";
            case 3: return number + "rd";
            default: return number + "th";
        }
    }

    /** The analytics sampling: whether this user's events are sent. */
    public static boolean toLogOrNotToLog() {
        return ConfigHelper.shouldUserSendEvent();
    }

    /** Seconds since the epoch. */
    public static long getTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /** Cancels the repeating story notification that the reader sets when it is left. */
    public static void cancelAlarmManager(Context context) {
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory("android.intent.category.DEFAULT");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(broadcast);
    }

    public static boolean isAlphaNumeric(String text) {
        return text != null && text.matches("[A-Za-z0-9]+");
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Whether the image view still shows the given drawable. */
    public static boolean checkImageResource(Context context, ImageView imageView, int drawableRes) {
        Drawable shown = imageView.getDrawable();
        Drawable resource = ContextCompat.getDrawable(context, drawableRes);
        return shown != null && resource != null && shown.getConstantState() == resource.getConstantState();
    }

    public static Boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Milliseconds as [h<sep>]mm<sep>ss, e.g. 65000 and ":" give 01:05. */
    public static String getFormatTime(Long milliseconds, String separator) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        String minutesAndSeconds = String.format(Locale.US, "%02d%s%02d", (seconds / 60) % 60, separator, seconds % 60);
        return hours > 0 ? hours + separator + minutesAndSeconds : minutesAndSeconds;
    }

    public static Boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * When the configuration asks for a newer build than this one, asks the user to upgrade from
     * the store and returns true.
     */
    public static Boolean checkForceUpgrade(final Activity activity) {
        long versionCode;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (versionCode >= ConfigHelper.forceUpgradeToBuildNumberAndroid) return false;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.force_upgrade_message)
                .setCancelable(false)
                .setPositiveButton(R.string.force_upgrade_button, (dialog, which) -> {
                    openStorePage(activity);
                    activity.finish();
                })
                .show();
        return true;
    }

    /** The app's page in the store, for an upgrade or a review. */
    public static void openStorePage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            debug(e.getMessage());
        }
    }
}
