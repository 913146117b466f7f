/*
 * Wraps the current Parse user for the rest of the app. It checks whether that user is registered
 * or has an email, and loads a stored profile image with Glide. Logging out clears the
 * "sessionToken" preference and starts an anonymous login. That login's callback writes the new
 * token and only then calls bindCurrentUserToInstallation. Profile saves block until the server
 * answers and keep the error code on failure, while the image save encodes the ImageView's bitmap
 * as PNG and saves in the background.
 */
package tv.zalbevik.hooked.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;

/**
 * The signed-in Parse user: an anonymous one until the user registers.
 */
public class UserHelper {
    /** The Parse error code of the last failed profile save: 202 username taken, 203 email taken. */
    public static int lastErrorCode;

    /** A registered user, not an anonymous one. */
    public static boolean isUserRegisterComplete() {
        ParseUser user = ParseUser.getCurrentUser();
        // A user linked to anonymous auth counts as unregistered, and no user at all gives false.
        return user != null && !ParseAnonymousUtils.isLinked(user);
    }

    public static boolean isEmailExist() {
        ParseUser user = ParseUser.getCurrentUser();
        // Both null and empty emails count as missing.
        return user != null && user.getEmail() != null && !user.getEmail().isEmpty();
    }

    public static String getObjectId() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null ? user.getObjectId() : null;
    }

    /** Shows the user's profile image of this size ("Small" or "Large"), if there is one. */
    public static void loadProfileImage(Activity activity, ImageView imageView, String size) {
        ParseUser user = ParseUser.getCurrentUser();
        // The key is built from the size, so "Small" reads "profileImageSmall", one of the two
        // keys saveUserProfileImageFromImageView writes.
        ParseFile image = user != null ? user.getParseFile("profileImage" + size) : null;
        if (image != null) {
            // When there is no image, nothing is loaded and the view keeps what it showed before.
            Glide.with(activity).load(image.getUrl()).into(imageView);
        }
    }

    /** Signs out, then goes on as a new anonymous user. */
    public static void logout(Context context) {
        ParseUser.logOut();
        // The old token is removed first, and anonymousLogin's callback writes the new one only
        // once the login succeeds.
        context.getSharedPreferences("hooked", Context.MODE_PRIVATE).edit().remove("sessionToken").apply();
        anonymousLogin(context);
    }

    public static void anonymousLogin(Context context) {
        // The call is asynchronous, so logout returns before the anonymous user exists.
        ParseAnonymousUtils.logIn((user, e) -> {
            if (e == null) {
                context.getSharedPreferences("hooked", Context.MODE_PRIVATE).edit()
                        .putString("sessionToken", user.getSessionToken()).apply();
                // This runs only after a successful login, so the installation points at the new
                // anonymous user.
                bindCurrentUserToInstallation();
            } else {
                // On failure only a debug message is written, and no session token is stored.
                MiscHelper.debug("Anonymous login: " + e.getMessage());
            }
        });
    }

    public static void bindCurrentUserToInstallation() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        // The save does not block, and its result is not checked.
        installation.saveInBackground();
    }

    /** Saves the profile; on failure keeps the Parse error code in lastErrorCode. */
    public static boolean saveUserProfile(String facebookId, String username, String firstName, String lastName, String email) {
        // A signed-in user is required, because the calls below dereference it.
        ParseUser user = ParseUser.getCurrentUser();
        if (facebookId != null) user.put("facebookId", facebookId);
        user.setUsername(username);
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.setEmail(email);
        try {
            // save() waits for the server, so this should be called off the main thread.
            user.save();
            return true;
        } catch (ParseException e) {
            // The code is written only on failure, so after a success it still holds any earlier
            // failure's code.
            lastErrorCode = e.getCode();
            return false;
        }
    }

    public static void saveUserProfileImageFromImageView(Activity activity, ImageView imageView) {
        // The cast requires the view to show a BitmapDrawable, otherwise it throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile image = new ParseFile("profile.png", png.toByteArray());
        ParseUser user = ParseUser.getCurrentUser();
        // The same file goes under both size keys, so loadProfileImage shows one image for "Small"
        // and "Large".
        user.put("profileImageSmall", image);
        user.put("profileImageLarge", image);
        user.saveInBackground();
    }
}
