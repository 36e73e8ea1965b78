/*
 * A title view built on ArcTextView that sets a rotating red-green-blue gradient on paints[1] and
 * draws titles[1] in a rounded box near the bottom. configureArc sizes the gradient, the subtitle
 * paint and the box from the arc's width and height. onDraw then turns the gradient by the clock
 * and schedules its own next frame, so the view keeps redrawing. onDraw needs configureArc to have
 * run first, because it reads the shader that configureArc sets.
 */
package quiz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import androidx.core.view.ViewCompat

class GradientTitleView (context: Context, name: String) : ArcTextView(context, name, false) {
    /**
     * Shared by the subtitle box and its text; onDraw resets stroke and colour for each before
     * drawing.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        textAlign = Paint.Align.CENTER
    }
    private val subtitleBounds = RectF()
    /**
     * One full gradient turn every ten seconds.
     */
    private val periodMillis = 10 * 1000L

    init {
        id = ViewCompat.generateViewId()
        // Upper-cased with the current locale's rules.
        titles[0] = titles[0].uppercase(locale)

        paints[0].apply {
            color = Color.BLACK
            // Alpha 180 of 255 keeps the black partly transparent.
            alpha = 180
        }

        paints[2].apply {
            style = Paint.Style.STROKE
            color = ThemeUtils.getAccentColor()
            strokeWidth = lineWidth
        }
    }

    /**
     * Rebuilds the gradient so it spans twice the width with mirrored tiling, sets the subtitle
     * text to 60% of the paints[0] text size, and fits titles[1] into three quarters of the width.
     */
    override fun configureArc(width: Float, height: Float, angle: Float) {
        paints[1].shader = LinearGradient(0f, 0f, 2 * width, height,
                intArrayOf(Color.RED, Color.GREEN, Color.BLUE),
                floatArrayOf(0.25F, 0.5F, 0.75F),
                Shader.TileMode.MIRROR)

        textPaint.textSize = paints[0].textSize * 0.6F

        val textWidth = textPaint
                .measureFittedText(titles[1], 3 * width / 4, Float.MAX_VALUE)
                .width()

        // The box top sits the larger of fontSpacing and the titleBounds height above the view
        // bottom, and the box is one fontSpacing tall.
        val deltaHeight = maxOf(textPaint.fontSpacing, titleBounds.height().toFloat())
        // The box is centred at width / 2: a width of 200 and a text width of 120 give 40 to
        // 160.
        subtitleBounds.set(
                (width - textWidth) / 2f,
                height - deltaHeight,
                (width + textWidth) / 2f,
                height - deltaHeight + textPaint.fontSpacing
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val shader = paints[1].shader

        // rotates the gradient one full turn per period around a point far below the view
        val controlMatrix = Matrix().apply { shader.getLocalMatrix(this) }
        // At 2500 ms into a period the angle is 2500 / 10000 * -360 = -90 degrees.
        controlMatrix.setRotate((System.currentTimeMillis() % periodMillis).toFloat() / periodMillis * -360f,
                width / 2f, 10000f)
        shader.setLocalMatrix(controlMatrix)

        canvas.drawRoundRect(subtitleBounds, cornerSize, cornerSize,
                textPaint.apply {
                    // Reset each frame because the text step below halves it; without this reset
                    // it would shrink on every draw.
                    strokeWidth = lineWidth
                    color = ThemeUtils.getThemeColors()[1]
                })
        // Placing the baseline at the bottom minus descent keeps descenders inside the box.
        canvas.drawText(titles[1], subtitleBounds.centerX(),
                subtitleBounds.bottom - textPaint.descent(), textPaint.apply {
            strokeWidth /= 2
            color = Color.BLACK
        })


        // Schedules the next frame about 10 ms later, which keeps the gradient moving.
        postInvalidateDelayed(10)
    }
}
