/*
 * Adds a second title and a moving highlight to the arc title. Paint 0 is made transparent, paint
 * 1 becomes a stroke outline with a gradient shader, and paint 2 fills in yellow. configureArc
 * builds a lower arc for the second title along with the gradient. onDraw slides the gradient with
 * the clock and schedules the next frame.
 */
package quiz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import androidx.core.content.res.ResourcesCompat
import ru.prilevex.painters_quiz.R
import kotlin.math.PI
import kotlin.math.sin

class ShimmerArcTextView (context: Context, name: String): ArcTextView(context,name,true,ResourcesCompat.getFont(context,R.font.niggerspirt)) {

    private val arcPath=Path()

    private val titlePaint= TextPaint(paints[0]).apply {
        typeface=Typeface.DEFAULT
        color=Color.YELLOW
    }

    private val periodMillis=10000L

    init {
        paints[0].alpha=0
        paints[1].apply {
            style= Paint.Style.STROKE
            strokeWidth=4*displayDensity
        }
        paints[2].apply {
            color=Color.YELLOW
        }
    }

    override fun configureArc(width: Float, height: Float, angle: Float) {
        titlePaint.textSize=1.4f*defaultTextSize
        // The negative sweep runs through the bottom of a circle as wide as the picture, so the
        // second title curves the other way.
        arcPath.addArc(RectF().apply { right = width;bottom = width }, 90f + angle, -2 * angle)
        arcPath.offset(0f,-width*.49f)
        paints[1].shader=LinearGradient(-width/2f,0f, width/2f,height, intArrayOf(Color.BLACK,Color.WHITE,Color.BLACK), floatArrayOf(.4f,.5f,.6f), Shader.TileMode.MIRROR)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now=System.currentTimeMillis()
        val phase=(now%periodMillis).toFloat()/periodMillis

        // Shifts the gradient along the title over each period
        paints[1].shader.run {
            val matrix=Matrix()
            getLocalMatrix(matrix)
            // Over each 10 s period, phase goes from 0 to 1. The shift grows to about 1.41 title
            // widths (2·sin(π/4)) and then jumps back to 0.
            matrix.setTranslate(2*titleBounds.width()*sin(phase*(PI/4)).toFloat(),0f)
            setLocalMatrix(matrix)
        }
        if (titles.size>1) {
            canvas.drawTextOnPath(titles[1],arcPath,0.1f*width,0f,titlePaint)
        }
        // Redrawing roughly every 10 ms keeps the highlight moving.
        postInvalidateDelayed(10)
    }
}
