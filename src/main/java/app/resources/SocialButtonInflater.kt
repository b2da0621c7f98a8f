/*
 * Builds one styled MaterialButton for a social provider and appends it to a container. The button
 * is inflated unattached, labelled and coloured from the provider's strings, wired to the callback
 * and then added. Its icon arrives later through Coil, which sets it through IconTarget only when
 * loading succeeds.
 */
package app.resources

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import app.ui.helpers.dpToPx
import be.zaltator.mobile.android.deredactie.R
import be.zaltator.login.userservices.model.SocialProvider
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.google.android.material.button.MaterialButton

object SocialButtonInflater {

    fun addSocialButton(
        container: ViewGroup,
        provider: SocialProvider,
        onClick: (SocialProvider) -> Unit
    ) {
        val context = container.context
        val inflater = LayoutInflater.from(context)
        val imageLoader = Coil.imageLoader(context)

        // attachToRoot is false so the container's layout params apply, but the view joins the
        // container only after styling.
        val button = inflater.inflate(R.layout.view_btn_social, container, false) as MaterialButton
        button.text = provider.text

        val request = ImageRequest.Builder(context)
            .data(provider.icon)
            .target(IconTarget(button))
            .build()

        // Loading is asynchronous, so the button first appears with no icon.
        imageLoader.enqueue(request)

        @Suppress("DEPRECATION")
        run {
            button.strokeWidth = 1.dpToPx()
            // Color.parseColor throws IllegalArgumentException on a malformed colour string, which
            // aborts adding the button.
            button.strokeColor =
                ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(Color.parseColor(provider.borderColor)))
            button.setBackgroundColor(Color.parseColor(provider.backgroundColor))
            button.setTextColor(Color.parseColor(provider.textColor))
        }
        button.setOnClickListener { onClick(provider) }

        container.addView(button)
    }

    private class IconTarget(
        private val button: MaterialButton
    ) : Target {

        /**
         * Placeholder and error drawables are ignored, so a failed load leaves a text-only button.
         */
        override fun onStart(placeholder: Drawable?) = Unit
        override fun onError(error: Drawable?) = Unit

        override fun onSuccess(result: Drawable) {
            button.icon = result
        }
    }
}
