/*
 * Supplies Cast framework options whose receiver application id is read from a string resource;
 * returning null adds no extra session providers.
 */
package be.zaltator.player.lib

import android.content.Context

import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

import app.media.player.core.R

class VrtCastOptionsProvider : OptionsProvider {
  override fun getCastOptions(context: Context): CastOptions {
    return CastOptions.Builder()
        .setReceiverApplicationId(context.getString(R.string.vrt_cast_receiver_app_id))
        .build()
  }

  override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
