/*
 * Starts the app's libraries once per process and keeps a process-wide count of started
 * activities. onCreate registers this class for activity lifecycle callbacks, then starts
 * Firebase, Sugar, Parse, Facebook, Branch, Koin and finally AppsFlyer. onActivityStarted and
 * onActivityStopped move the shared counter that isAppVisible reads. When AppsFlyer delivers
 * install data, the listener stores the media source and campaign in the "hooked" preferences and
 * then fetches Analytics from Koin. That lookup works because startKoin runs before AppsFlyer is
 * initialised.
 */
package tv.zalbevik.hooked

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.orm.SugarContext
import com.parse.Parse
import io.branch.referral.Branch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.appModule
import tv.zalbevik.hooked.util.APP_FLYERS_KEY
import tv.zalbevik.hooked.util.PARSE_APPLICATION_ID
import tv.zalbevik.hooked.util.PARSE_CLIENT_KEY

/**
 * Starts the libraries the app uses, the one Koin module, and keeps count of the screens in front.
 */
class Application : android.app.Application(), android.app.Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        // Registering before anything else means every activity started from now on is counted.
        registerActivityLifecycleCallbacks(this)
        FirebaseApp.initializeApp(this)
        SugarContext.init(this)
        // The Parse server is the backend URL with "/parse/" appended.
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(PARSE_APPLICATION_ID)
                .clientKey(PARSE_CLIENT_KEY)
                .server(BuildConfig.BACKEND_URL + "/parse/")
                .build()
        )
        FacebookSdk.sdkInitialize(this)
        Branch.getAutoInstance(this)
        // Koin must be running before AppsFlyer starts, because the conversion listener resolves
        // Analytics through Koin.
        startKoin {
            androidContext(this@Application)
            modules(appModule)
        }
        // The listener is handed over at init, so install data reaches it once tracking has
        // started on the next line.
        AppsFlyerLib.getInstance().init(APP_FLYERS_KEY, conversionListener, this)
        AppsFlyerLib.getInstance().startTracking(this)
    }

    /** Keeps the install's attribution for analytics. */
    private val conversionListener = object : AppsFlyerConversionListener {
        override fun onInstallConversionDataLoaded(data: MutableMap<String, String>?) {
            // A missing map or missing key falls back to "organic". For example, null data stores
            // "organic" under both ad_network and ad_campaign.
            getSharedPreferences("hooked", Context.MODE_PRIVATE).edit()
                .putString("ad_network", data?.get("media_source") ?: "organic")
                .putString("ad_campaign", data?.get("campaign") ?: "organic")
                .apply()
            // apply() updates the in-memory preferences at once, so Analytics can already read the
            // values written just above.
            KoinJavaComponent.get(Analytics::class.java).trackAttributionIfReceived()
        }

        // Failures and app-open attribution are ignored; nothing is stored for them.
        override fun onInstallConversionFailure(error: String?) {}

        override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}

        override fun onAttributionFailure(error: String?) {}
    }

    override fun onActivityStarted(activity: Activity) {
        // When one activity opens another, the new one starts before the old one stops. The count
        // therefore stays above zero during the switch.
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Shared by the whole process and changed only from lifecycle callbacks, which run on the
         * main thread.
         */
        private var startedActivities = 0

        /** Whether a screen of the app is in front. */
        @JvmStatic
        fun isAppVisible() = startedActivities > 0
    }
}
