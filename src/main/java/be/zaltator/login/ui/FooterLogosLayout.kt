package be.zaltator.login.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import app.resources.FooterLogosLoader
import be.zaltator.mobile.android.deredactie.R
import be.zaltator.login.userservices.model.FooterLogo
import coil.imageLoader
import coil.request.ImageRequest
import com.google.android.flexbox.FlexboxLayout
import kotlinx.coroutines.launch

/**
 * Vertical footer that fills its logo row from the rules config's footer logos, but only when hosted by
 * an AppCompatActivity; any other context leaves the row empty.
 */
class FooterLogosLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        setBackgroundColor(
            ResourcesCompat.getColor(
                resources,
                R.color.vrtlogin_darkblue_footer,
                null,
            ),
        )
        View.inflate(context, R.layout.view_layout_apps_footer, this)

        (context as? AppCompatActivity)?.let { activity ->
            activity.lifecycleScope.launch {
                // Loading is tied to the activity's lifecycleScope, so it stops when the
                // activity is destroyed.
                FooterLogosLoader(this@FooterLogosLayout).load()
            }
        }
    }

    fun updateLogos(logos: List<FooterLogo>) {
        val inflater = LayoutInflater.from(context)
        val logosLayout = findViewById<FlexboxLayout>(R.id.vrtlogin_layout_applogos)
        // Each emission replaces the whole row, so an empty list clears it.
        logosLayout.removeAllViews()
        logos.forEach { logo ->
            val logoView = inflater.inflate(R.layout.view_image_footer_logo, logosLayout, false) as ImageView
            logoView.contentDescription = logo.alt
            // The href is loaded as the image source, not used as a link.
            val requestUrl = logo.href

            // Coil loads asynchronously, so the view is added before its image arrives.
            logoView.context.imageLoader.enqueue(
                ImageRequest.Builder(logoView.context)
                    .data(requestUrl)
                    .target(logoView)
                    .build(),
            )

            logosLayout.addView(logoView)
        }
    }
}
