/*
 * Builds the Amplitude analytics client in the scope-and-parameters shape of a Koin definition. It
 * initializes the shared default Amplitude instance with the Android context and then turns on
 * foreground session tracking using the application.
 */
package tv.zalbevik.hooked.core

import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AmplitudeClientFactory : (Scope, DefinitionParameters) -> AmplitudeClient {

  override fun invoke(scope: Scope, params: DefinitionParameters): AmplitudeClient {
    val amplitude: AmplitudeClient = Amplitude.getInstance().initialize(
      scope.androidContext(),
      "YOUR_AMPLITUDE_API_KEY"
    )
    amplitude.enableForegroundTracking(scope.androidApplication())

    return amplitude
  }
}
