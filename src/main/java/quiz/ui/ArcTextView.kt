/*
 * Draws a drawable picture with a title bent along a circular arc above it, both looked up by the
 * same resource name. The picture loads lazily, on first use in onMeasure or onDraw. Loading fits
 * the first title to the picture, sizes all three paints, computes the arc angle, hands that angle
 * to the subclass through configureArc and builds the path. onMeasure stores a scale factor that
 * onDraw applies before drawing the picture and the text.
 */
package quiz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

abstract class ArcTextView(context: Context, name: String, shiftBounds: Boolean, typeface:Typeface?=null) : AppCompatImageView(context) {

    companion object {
        // Characters that split the string resource into title parts
        val separators = intArrayOf('\u2013'.code, '\u30FB'.code)
    }

    /**
     * onDraw uses this as both offsets for the first paint only, so its copy of the title is
     * shifted against the other two.
     */
    private val startOffset=shadowOffset

    private var scale = 1f

    private val path = Path()

    /**
     * A missing string resource yields one empty title. Otherwise splitting always gives at least
     * one part.
     */
    val titles=getResourceId(name, "string").let { id ->
        if (id>0){
            resources.getString(id).let { s ->
                s.split(
                    *separators.map { it.toChar() }.toCharArray()
                ).map { it.trim() }.toTypedArray()
            }
        }
        else arrayOf("")
    }

    /**
     * All three paints draw the same title on the same path in index order; the picture loader
     * gives them one shared text size and horizontal scale.
     */
    val paints=Array(3){
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface=typeface?: Typeface.DEFAULT_BOLD
            textAlign= Paint.Align.CENTER
        }
    }



    val titleBounds=Rect()

    private val picture by lazy {
        getResourceId(name, "drawable").let { drawableId ->
            if (drawableId>0) {
                ContextCompat.getDrawable(context, drawableId)?.run {
                    setBounds(0,0,intrinsicWidth,intrinsicHeight)
                    val pictureWidth = bounds.width().toFloat()
                    val gap=bounds.height().toFloat()/5

                    paints[1].textSize=bounds.height().toFloat()

                    // The text starts at the picture height and shrinks until the first title is
                    // narrower than the picture and shorter than the gap, a fifth of the picture
                    // height.
                    titleBounds.set(paints[1].measureFittedText(titles[0],pictureWidth, gap))

                    paints.forEach {it.textSize=paints[1].textSize}

                    // The title is laid on an arc of a circle twice as wide as the picture
                    val diameter=pictureWidth*2
                    val outerDiameter=(diameter+titleBounds.height()*2).toDouble()
                    // For a 200 px picture and a 20 px title: diameter 400, outer diameter 440,
                    // half angle asin(200/440) ≈ 0.472 rad ≈ 27°.
                    val halfAngle=Math.asin(pictureWidth.toDouble()/outerDiameter)

                    val halfAngleDegrees=(180 * halfAngle /Math.PI).toFloat()

                    paints.forEach {
                        // Stretches the text to the arc length (diameter − h)·halfAngle: (400 −
                        // 20)·0.472 ≈ 179 px, so a 150 px wide title gets scale ≈ 1.2.
                        it.textScaleX=((diameter-titleBounds.height())*halfAngle/titleBounds.width()).toFloat()
                    }

                    // Runs after text size and scale are final and before the path is built; the
                    // angle arrives in degrees.
                    configureArc(pictureWidth, bounds.height().toFloat(), halfAngleDegrees)

                    path.addArc(RectF().apply { right=pictureWidth*2;bottom=pictureWidth*2 },-90f-halfAngleDegrees,2*halfAngleDegrees)
                    // Moves the circle left by half the picture width, centring it over the
                    // picture, and down by the gap.
                    path.offset((pictureWidth-diameter)/2f, gap)

                    this.also {
                        // The picture moves down by the gap so the title fits above it;
                        // bounds.bottom then includes the gap, which onMeasure uses as the height.
                        if (shiftBounds) it.bounds.offset(0,ceilToInt(gap))
                    }
                }
            } else null
        }
    }

    abstract fun configureArc(width:Float,height:Float, angle:Float)

    // Shrinks the text size until the text fits into the given box
    fun Paint.measureFittedText(str:String, width: Float, height: Float):Rect {
        val rect = Rect()
        // Each pass lowers the size by 1 and stops once both sizes are strictly smaller or the
        // size reaches 1.
        while (this.apply { getTextBounds(str,0,str.length, rect) }.run {
                !(rect.width()<width && rect.height()<height || textSize==1f)
        }) {
            textSize+=-1f
        }
        return rect
    }

    init {
        contentDescription = titles[0]
    }

    override fun onDraw(canvas: Canvas) {
        canvas.scale(scale, scale)
        picture?.draw(canvas)
        paints.forEachIndexed {index,it->
            canvas.drawTextOnPath(titles[0],path,if (index==0) startOffset.toFloat() else 0f,if (index==0) startOffset.toFloat() else 0f,it)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSize=MeasureSpec.getSize(heightMeasureSpec)
        var widthSize=MeasureSpec.getSize(widthMeasureSpec)
        val heightMode=MeasureSpec.getMode(heightMeasureSpec)
        picture?.bounds?.run {
            // Fits by height when the box is wider than tall, the picture is relatively taller
            // than the box and the height is bounded. Example: box 600×300, picture 200×240 gives
            // 144000 > 60000, so scale = 1.25.
            scale=(if (widthSize>heightSize && bottom*widthSize>width()*heightSize && heightMode!=MeasureSpec.UNSPECIFIED)
                heightSize.toFloat() / bottom
                    else widthSize / width().toFloat())
            widthSize=ceilToInt(width()*scale)
            heightSize=ceilToInt(bottom*scale)
        }
        setMeasuredDimension(widthSize, resolveMeasureSize(heightSize, heightMeasureSpec))
    }
}
