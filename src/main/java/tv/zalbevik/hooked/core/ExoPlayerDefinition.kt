/*
 * Builds an ExoPlayer for Koin from the Context found in the scope, using the builder's defaults.
 * Each player built here holds playback resources until whoever receives it releases it.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ExoPlayerDefinition : (Scope, DefinitionParameters) -> ExoPlayer {

  override fun invoke(scope: Scope, params: DefinitionParameters): ExoPlayer {
    val context = scope.get<Context>()

    val player = SimpleExoPlayer.Builder(context).build()
    return player
  }
}
