/*
 * Shows player errors as white, centered text on black, and stays hidden until an error arrives.
 * reporter handles PlayerUpdate values: a move to Preparing hides the view, a media error shows
 * its raw message, and a general error goes through resourceMapper.
 */
package app.player.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.media.player.lib.R
import app.player.model.PlayerState
import app.player.model.PlayerUpdate

@SuppressLint("AppCompatCustomView")
class PlayerErrorView(context: Context) : TextView(context) {

    /**
     * The first two messages match by substring and the rest by exact text. Unknown text passes
     * through unchanged and null becomes the unknown-error string. Every result is then placed
     * into the error_retry string.
     */
    val resourceMapper: (CharSequence?) -> String = { error ->
        val mappedError = when {
            error == null -> context.getString(R.string.error_unknownexception)
            error.contains("No video found for ") -> context.getString(R.string.error_doesntexist)
            error.contains("The provided MPEG-DASH document could not be ") -> context.getString(R.string.error_ioexception)
            error == "Error while performing the CDM request" -> context.getString(R.string.error_ioexception)
            error == "Video source could not be retrieved" -> context.getString(R.string.error_ioexception)
            error == "Could not load the manifest file. Make sure the source is set correctly and that CORS support is enabled." -> context.getString(R.string.error_nomanifest)
            error == "Invalid location; required BE" -> context.getString(R.string.error_geobelgium)
            else -> error
        }
        context.getString(R.string.error_retry, mappedError)
    }

    /**
     * Other updates leave the view as it is. A media error with a null message shows empty text
     * but still makes the view visible.
     */
    val reporter: (PlayerUpdate) -> Unit = {
        when {
            it is PlayerUpdate.StateUpdated && it.state is PlayerState.Preparing -> hide()
            it is PlayerUpdate.MediaErrorUpdate ->showMessage(it.exception.message.orEmpty())
            it is PlayerUpdate.ErrorUpdate -> showMessage(resourceMapper(it.error))
        }
    }


    init {
        // Hidden from the start so nothing shows before the first error.
        visibility = View.GONE
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.BLACK)
        gravity = Gravity.CENTER
    }

    fun hide() {
        visibility = View.GONE
    }

    fun showMessage(message: CharSequence) {
        text = message
        visibility = View.VISIBLE
    }
}
