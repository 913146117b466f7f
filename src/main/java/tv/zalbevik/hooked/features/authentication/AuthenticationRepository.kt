/*
 * Manages the anonymous or signed-in user session and the device installation through
 * HookedService, and caches ids, tokens and flags in SharedPreferences. ensureUserIsReady and
 * handleInstallation look in preferences first, then in legacy JSON files under app_Parse in the
 * app data directory, and only then create new records with random UUIDs. refreshUser and
 * createNewUser both end by calling updateUserFields. logout clears stored state and then chains
 * into createNewUser, so a successful logout ends with a fresh anonymous user. Errors are logged
 * and sent to Crashlytics; some flows swallow them into a placeholder Any, others pass them on.
 */
package tv.zalbevik.hooked.features.authentication

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import retrofit2.HttpException
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.RedeemParams
import tv.zalbevik.hooked.helpers.ConfigHelper

/**
 * These are preference keys, but most methods below spell the same keys as string literals, so
 * renaming a key here must be matched in those literals.
 */
const val TOKEN = "sessionToken"
const val USER_EMAIL = "userEmail"
const val USER_OBJECT_ID = "userObjectId"
const val INSTALLATION_OBJECT_ID = "installationObjectId"
const val INSTALLATION_ID = "installationId"
const val NEW_CHATBOT_CONVERSATION = "newChatbotConvo"
const val PERMANENT_SUPERHOOT = "permanentSuperhoot"
const val SUPERHOOT_SHOW_GRANTED = "showSuperhootGranted"
const val SUPERHOOT_SHOW_ERROR = "showSuperhootError"

class AuthenticationRepository(
    private val service: HookedService,
    private val sharedPreferences: SharedPreferences,
    private val analytics: Analytics,
    private val context: Context
) {
    private val crashlytics = FirebaseCrashlytics.getInstance()
    private val TAG = javaClass.simpleName

    /**
     * Redeems the invitation and then refreshes the user. Errors do not reach the caller: success
     * sets showSuperhootGranted, while any error from the redeem or the refresh is recorded, its
     * message is saved under showSuperhootError, and it is replaced by Any().
     */
    fun redeemSuperhootInvitation(invitationId: String): Single<Any> {
        return service
            .redeemSuperhootInvitation(RedeemParams(invitationId))
            .flatMap { refreshUser() }
            .doOnSuccess {
                sharedPreferences.edit()
                    .putBoolean("showSuperhootGranted", true)
                    .commit()
            }
            .doOnError {
                Log.d("Superhoot", "redeemSuperhootInvitation error : " + it)
                crashlytics.recordException(it)
            }
            .onErrorResumeNext {
                sharedPreferences.edit()
                    .putString("showSuperhootError", it.message)
                    .commit()
                Single.just(Any())
            }
    }

    /**
     * Uses the stored installation object id, or failing that the one from the legacy file. The
     * return inside let leaves the function, so the run block below runs only when no id was
     * found. With an id, it retrieves the installation, saves its ids, then sends the installation
     * UUID, AppsFlyer UID and device token as an update; errors on this path are recorded and
     * turned into Any().
     */
    fun handleInstallation(deviceToken: String? = null): Single<Any> {
        Log.d(TAG, "handleInstallation")
        var parseInstallationObjectId = sharedPreferences.getString("installationObjectId", null)
        if (parseInstallationObjectId == null) {
            parseInstallationObjectId = getParseInstallationObjectIdFromFile()
            Log.d("Read", "install id " + parseInstallationObjectId)
        }
        parseInstallationObjectId?.let {
            Log.d(TAG, "retrieveInstallation")
            return service
                .retrieveInstallation(it)
                .flatMap {
                    Log.d(TAG, "installation retrieved")
                    sharedPreferences.edit()
                        .apply {
                            putString("installationObjectId", it.installation.id)
                            putString("installationId", it.installation.installationId)
                            commit()
                        }
                    val uuid = it.installation.installationId
                    val appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                    val updateInstallation = UpdateInstallationPayload(uuid, appsflyerId, deviceToken)
                    // The update goes to the id that was looked up. When that id came from the
                    // legacy file, it is saved to preferences only after the retrieve succeeds.
                    service.updateInstallation(parseInstallationObjectId, updateInstallation)
                }
                .map { Any() }
                .doOnError {
                    Log.d(TAG, "retrieveInstallation error : " + it)
                    crashlytics.recordException(it)
                }
                .onErrorReturn { Any() }
        } ?: run {
            Log.d(TAG, "createInstallation")
            // A new installation uses one random UUID as both installationId and androidId. Unlike
            // the retrieve path, errors here are recorded and still passed to the caller.
            val uuid = UUID.randomUUID().toString()
            val appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
            val newInstallation =
                CreateInstallationPayload(
                    installationId = uuid,
                    appName = "Hooked",
                    appVersion = "4.27.0",
                    appId = "tv.zalbevik.hooked",
                    deviceType = "android",
                    appsFlyerUID = appsflyerId,
                    deviceToken = deviceToken,
                    androidId = uuid
                )
            return service
                .createInstallation(newInstallation)
                .map {
                    Log.d(TAG, "add installation object id : " + it.installation.id)
                    sharedPreferences.edit()
                        .apply {
                            putString("installationObjectId", it.installation.id)
                            putString("installationId", it.installation.installationId)
                            commit()
                        }
                    Any()
                }
                .doOnError {
                    Log.d(TAG, "createInstallation error : " + it)
                    crashlytics.recordException(it)
                }
        }
    }

    /**
     * Wraps the callback-based FCM token task in a Single that fails when the task is unsuccessful
     * or the token is null. tryOnError avoids an undeliverable-error crash if the subscriber has
     * already disposed.
     */
    fun getFirebaseMessagingToken(): Single<String> {
        val registration = Single.create<String> { emitter ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    emitter.tryOnError(Exception("Token fetch failed"))
                    return@addOnCompleteListener
                }
                val token = task.result
                if (token == null) {
                    emitter.tryOnError(Exception("Token is null"))
                    return@addOnCompleteListener
                }
                Log.d(TAG, "Token : " + token)
                emitter.onSuccess(token)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
        return registration
    }

    fun ensureUserIsReady(): Single<Any> {
        Log.d(TAG, "ensureUserIsReady")
        // The session token comes from preferences, else from the legacy user file. The file
        // result is written back even when it is null, which for SharedPreferences removes the
        // key.
        var sessionToken = sharedPreferences.getString("sessionToken", null)
        if (sessionToken == null) {
            sessionToken = getParseUserTokenFromFile()
            sharedPreferences.edit().putString("sessionToken", sessionToken).commit()
            Log.d("Read", "token  " + if (sessionToken != null) "found" else "missing")
        }
        // With a token the existing user is refreshed; with none, an anonymous user is created.
        return sessionToken?.run { refreshUser() } ?: run { createNewUser() }
    }

    private fun createNewUser(): Single<Any> {
        Log.d(TAG, "createNewUser")
        // The same random UUID is sent as both the user name and the password.
        val uuid = UUID.randomUUID().toString()
        val params = CreateUserPayload(
            userName = uuid,
            password = uuid
        )

        return service
            .createAnonymousUser(params)
            .doOnSuccess {

                sharedPreferences.edit()
                    .apply {
                        // The token is saved only if the response has one. permanentSuperhoot
                        // defaults to false when absent, and the same value is mirrored into
                        // ConfigHelper.
                        it.sessionToken?.let {
                            Log.d("sessionToken", "add token")
                            putString("sessionToken", it)
                        }
                        putBoolean("permanentSuperhoot", it.user.permanentSuperhoot ?: false)
                        putString("userObjectId", it.user.id)
                        commit()
                    }
                ConfigHelper.isPermanentSuperhoot = it.user.permanentSuperhoot ?: false

                analytics.setUserId(it.user.id)
            }
            .flatMap { updateUserFields() }
            .doOnError {
                Log.d(TAG, "createNewUser error : " + it)
                crashlytics.recordException(it)
            }
    }

    /**
     * Fetches the user and caches the email (only when present), the id and the flags. It mirrors
     * the superhoot flag into ConfigHelper and the id into analytics.
     */
    fun refreshUser(): Single<Any> {
        Log.d(TAG, "refreshUser")
        return service
            .retrieveUser()
            .doOnSuccess { it ->
                Log.d(TAG, "refreshUser doOnSuccess $it")
                Log.d("Chatbot", "Badge ${it.user.newChatbotConversationsAvailable}")
                sharedPreferences.edit()
                    .apply {
                        it.user.email?.let { email ->
                            putString("userEmail", email)
                        }
                        putString("userObjectId", it.user.id)
                        putBoolean("permanentSuperhoot", it.user.permanentSuperhoot ?: false)
                        putBoolean("newChatbotConvo", it.user.newChatbotConversationsAvailable)
                        commit()
                    }
                ConfigHelper.isPermanentSuperhoot = it.user.permanentSuperhoot ?: false
                analytics.setUserId(it.user.id)
            }
            .map { Any() }
            .onErrorResumeNext {
                // On an HTTP error whose body is JSON with code 209, such as {"code":209}, this
                // logs out, which clears the session and creates a new anonymous user. Any other
                // HTTP code, a non-JSON body (the parse failure gives null, so errorCode is null)
                // or a non-HTTP error continues with Any().
                val result =
                    if (it is HttpException) {
                        Log.d(TAG, "refreshUser http exception")
                        it.response()
                            ?.errorBody()
                            ?.string()
                            ?.let { body ->
                                Log.d("User", body)
                                val jsonObject = try {
                                    JsonParser().parse(body).asJsonObject
                                } catch (e: RuntimeException) {
                                    null
                                }
                                val errorCode = jsonObject?.get("code")?.asInt
                                // Error code 209: log out, which recreates an anonymous user
                                if (errorCode == 209) {
                                    logout()
                                } else {
                                    Single.just(Any())
                                }
                            }
                    } else {
                        Log.d(TAG, "refreshUser other error")
                        Single.just(Any())
                    }
                // Whatever the recovery yields, the flatMap below still calls updateUserFields.
                // After a 209 logout it therefore runs once inside createNewUser and once more
                // here, and its errors reach doOnError and the caller.
                result
            }
            .flatMap { updateUserFields() }
            .doOnError {
                Log.d(TAG, "refreshUser error : " + it)
                crashlytics.recordException(it)
            }
    }

    /**
     * Errors are recorded and passed on; loginUserWithToken tolerates them.
     */
    fun getSubscriptionStatus(): Single<SubscriptionStatus> {
        return service
            .getSubscriptionStatus()
            .doOnError {
                Log.d(TAG, "getSubscriptionStatus error : " + it)
                crashlytics.recordException(it)
            }
    }

    fun loginUserWithToken(token: String): Single<Any> {
        Log.d(TAG, "loginUserWithToken")
        // The token is committed before refreshUser is built, so it is already stored when the
        // user is fetched. A failed refresh fails the login, while a failed status fetch only
        // skips caching the status as JSON.
        sharedPreferences.edit().putString("sessionToken", token).commit()
        // The account's subscription comes with it, wherever the sign-in started; without it the
        // user is still signed in.
        return refreshUser().flatMap { user ->
            getSubscriptionStatus()
                .doOnSuccess { sharedPreferences.edit().putString(SUBSCRIPTION_STATUS, Gson().toJson(it)).commit() }
                .map { user }
                .onErrorReturn { user }
        }
    }

    fun logout(): Single<Any> {
        Log.d(TAG, "logout")
        // The Facebook logout and the deletion of the legacy files happen as soon as logout() is
        // called, not when the returned Single is subscribed.
        AccessToken.getCurrentAccessToken()?.run {
            LoginManager.getInstance().logOut()
        }
        deleteParseFiles()
        return service
            .logOut()
            .doOnSuccess {
                Log.d("Logout", "log out success, remove token")
                sharedPreferences.edit()
                    .remove("sessionToken")
                    .commit()
                sharedPreferences.edit()
                    .remove("userEmail")
                    .commit()
                sharedPreferences.edit()
                    .remove("SUBSCRIPTION_STATUS")
                    .commit()
            }
            .onErrorResumeNext {
                Log.d("Logout", "log out success, remove token")
                sharedPreferences.edit()
                    .remove("sessionToken")
                    .commit()
                sharedPreferences.edit()
                    .remove("userEmail")
                    .commit()
                sharedPreferences.edit()
                    .remove("SUBSCRIPTION_STATUS")
                    .commit()
                Single.just(Unit)
            }
            .flatMap {
                Log.d("Logout", "recreate anonymous user")
                createNewUser()
            }
    }

    private fun updateUserFields(): Single<Any> {
        Log.d(TAG, "updateLastSeenAt")
        // Produces a timestamp such as "…T14:05:09.123Z" in UTC.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // Without UTC, the literal Z suffix would label local time as UTC.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val time = System.currentTimeMillis()
        val lastSeenAt = formatter.format(Date(time))

        Log.d(TAG, "updatePreferredLanguage")
        // The preferred language comes from preferences, else from the device locale's language
        // code (for example fr for a French locale). A newly derived code is saved with
        // asynchronous apply rather than commit.
        var language = sharedPreferences.getString("language", null)
        if (language == null) {
            language = Locale.getDefault().language ?: "en"

            sharedPreferences
                .edit()
                .apply {
                    putString("language", language)
                    apply()
                }
        }

        // Both fields go out in a single update. Errors are recorded and passed on to refreshUser
        // or createNewUser.
        return service.updateUser(UpdateUserPayload(lastSeenAt = lastSeenAt, preferredLanguage = language))
            .map { Any() }
            .doOnError {
                Log.d(TAG, "updatePreferredLanguage error : " + it)
                crashlytics.recordException(it)
            }
    }

    /**
     * Registered means an email is cached. refreshUser writes it only when the server returns one,
     * and logout removes it.
     */
    fun isUserRegistered(): Boolean {
        if (sharedPreferences.contains("userEmail")) {
            return true
        }
        return false
    }

    /**
     * Reads the legacy user file from the app data directory (the parent of filesDir) line by
     * line, adding a newline after each line. A missing or unreadable file gives null.
     */
    private fun getParseUserFromFile(): String? {
        val internalStorage = context.filesDir.parent
        val dir = File(internalStorage, "/app_Parse/currentUser")
        val result = StringBuilder()
        try {
            val br = BufferedReader(FileReader(dir))
            var tp: String?
            while (br.readLine().also { tp = it } != null) {
                result.append(tp).append('\n')
            }
            br.close()
        } catch (e: IOException) {
            Log.d("Read file", e.message.toString())
            return null
        }

        Log.d("Read file", "read " + result.length + " chars")
        return result.toString()
    }

    /**
     * Same read as getParseUserFromFile, but for the installation file, and it logs the whole
     * content.
     */
    private fun getParseInstallationFromFile(): String? {
        val internalStorage = context.filesDir.parent
        val dir = File(internalStorage, "/app_Parse/currentInstallation")
        val result = StringBuilder()
        try {
            val br = BufferedReader(FileReader(dir))
            var tp: String?
            while (br.readLine().also { tp = it } != null) {
                result.append(tp).append('\n')
            }
            br.close()
        } catch (e: IOException) {
            Log.d("Read file", e.message.toString())
            return null
        }

        Log.d("Read file", result.toString())
        return result.toString()
    }

    /**
     * Pulls data.sessionToken from the legacy user JSON; for example {"data":{"sessionToken":"t"}}
     * gives t. Malformed JSON or a missing field gives null.
     */
    private fun getParseUserTokenFromFile(): String? =
        getParseUserFromFile()?.let { parseUser ->
            try {
                val jsonObject = JsonParser().parse(parseUser).asJsonObject
                jsonObject
                    .get("data")
                    ?.asJsonObject
                    ?.get("sessionToken")
                    ?.asString
            } catch (e: RuntimeException) {
                null
            }
        }

    /**
     * Pulls data.objectId from the legacy installation JSON. A parse failure here is not caught,
     * so it is thrown out of handleInstallation before any Single is built.
     */
    private fun getParseInstallationObjectIdFromFile(): String? =
        getParseInstallationFromFile()?.let { parseProduction ->
            val jsonObject = JsonParser().parse(parseProduction).asJsonObject
            jsonObject
                .get("data")
                ?.asJsonObject
                ?.get("objectId")
                ?.asString
        }

    /**
     * Removes both legacy files, so neither ensureUserIsReady nor handleInstallation can restore
     * the old token or installation id from them.
     */
    private fun deleteParseFiles() {
        val internalStorage = context.filesDir.parent
        val currentInstallation = File(internalStorage, "/app_Parse/currentInstallation")
        if (currentInstallation.exists()) {
            Log.d("User", "old parse installation deleted")
            currentInstallation.delete()
        }
        val currentUser = File(internalStorage, "/app_Parse/currentUser")
        if (currentUser.exists()) {
            Log.d("User", "old parse user deleted")
            currentUser.delete()
        }
    }
}
