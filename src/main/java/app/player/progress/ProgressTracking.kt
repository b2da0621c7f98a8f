package app.player.progress

import android.content.Context
import app.player.model.TrackerRegistry
import be.zaltator.mobile.lib.model.Env

/**
 * Registers the app's [ProgressTracker] with [TrackerRegistry], so the players feed it and the
 * tracking channel finds it. The Application calls this once at start, with the environment and
 * staging flag from its settings.
 */
fun registerProgressTracker(context: Context, env: Env, useStaging: Boolean) =
    TrackerRegistry.register(ProgressTracker(context, env = env, useStaging = useStaging))
