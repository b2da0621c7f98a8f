/*
 * Draws a five-segment strength bar as one row, 3dp tall, with 5dp gaps between segments. Setting
 * progress clamps it to 0..5 and redraws the view. onDraw fills the first progress segments with
 * colors rising from bad to great and paints the rest with the background color. onLayout derives
 * the segment sizes from the laid-out width, and onMeasure fixes the view's height at 3dp.
 */
package be.zaltator.login.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import be.zaltator.mobile.android.deredactie.R
import app.ui.helpers.dpToPx

class StepProgress @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    View(context, attributeSet, defStyleAttr) {

    companion object {

        /**
         * A null color leaves the Paint at its default color.
         */
        private fun createPaint(context: Context, @ColorRes color: Int?): Paint {
            return Paint().apply {
                if (color != null) {
                    setColor(
                        ResourcesCompat.getColor(context.resources, color, null),
                    )
                }
            }
        }
    }

    var progress = 0
        set(value) {
            // Out-of-range values are clamped, so 7 becomes 5 and -1 becomes 0.
            field = value.coerceIn(0, 5)
            invalidate()
        }

    private var segmentWidth = 0f
    private var segmentHeight = 0f
    private var segmentSpacing = 0f

    private val backgroundPaint = createPaint(context, R.color.vrtlogin_strength_background)
    private val badPaint = createPaint(context, R.color.vrtlogin_strength_bad)
    private val poorPaint = createPaint(context, R.color.vrtlogin_strength_poor)
    private val okayPaint = createPaint(context, R.color.vrtlogin_strength_okay)
    private val greatPaint = createPaint(context, R.color.vrtlogin_strength_great)

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isScreenReaderFocusable = true
        }
        contentDescription = "tijdens het invoeren van uw wachtwoord krijgt u een score voor veiligheid"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        var segmentStart = 0.0f

        for (step in 0 until 5) {
            val paint = when {
                // This is the same as step >= progress. With progress 3, steps 0 and 1 get
                // badPaint, step 2 gets poorPaint, and steps 3 and 4 get the background.
                step > progress - 1 -> backgroundPaint
                step == 4 -> greatPaint
                step == 3 -> okayPaint
                step == 2 -> poorPaint
                else -> badPaint
            }

            canvas.drawRect(segmentStart, 0f, segmentStart + segmentWidth, segmentHeight, paint)

            segmentStart += segmentWidth + segmentSpacing
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        segmentSpacing = 5.dpToPx().toFloat()
        val totalSpacing: Float = segmentSpacing * 4
        // Four gaps sit between five segments. At a width of 320px, where 5dp is 10px, each
        // segment is (320 - 40) / 5 = 56px.
        segmentWidth = (width - totalSpacing) / 5
        segmentHeight = 3.dpToPx().toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), 3.dpToPx())
    }
}
