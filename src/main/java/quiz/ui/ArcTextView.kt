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

abstract class ArcTextView(context: Context, nazv: String, shiftBounds: Boolean, typeface:Typeface?=null) : AppCompatImageView(context) {

    companion object {
        // Characters that split the string resource into title parts
        val separators = intArrayOf('\u2013'.code, '\u30FB'.code)
    }

    private val startOffset=shadowOffset

    private var scale = 1f

    private val path = Path()

    /**
     * A missing string resource yields one empty title. Otherwise splitting always gives at least
     * one part.
     */
    val titles=getResourceId(nazv, "string").let { id ->
        if (id.toInt()>0){
            resources.getString(id.toInt()).let { s ->
                s.split(
                    *separators.map { it.toChar() }.toCharArray()
                ).map { it.trim().toString() }.toTypedArray()
            }
        }
        else arrayOf("")
    }

    val paints=Array(3){
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface=typeface?: Typeface.DEFAULT_BOLD
            textAlign= Paint.Align.CENTER
        }
    }



    val rasst=Rect()

    /**
     * Loading this first also sizes the paints and builds the arc path.
     */
    private val fon by lazy {
        nazv.let { d ->
            when(d) {
                else -> {
                    getResourceId(d, "drawable").let { did ->
                        if (did.toInt()>0) {
                            ContextCompat.getDrawable(context, did.toInt())?.run {
                                setBounds(0,0,intrinsicWidth,intrinsicHeight)
                                val zampa = bounds.width().toFloat()
                                // The title is shrunk until it fits the picture width and a fifth
                                // of its height: 80 px for a 400 px picture.
                                val gap=bounds.height().toFloat()/5

                                paints[1].textSize=bounds.height().toFloat()

                                rasst.set(paints[1].measureFittedText(titles[0],zampa, gap))

                                paints.forEach {it.textSize=paints[1].textSize}

                                // The title is laid on an arc of a circle twice as wide as the picture
                                val giptinuza=zampa*2
                                val sindromGlubokodushko=(giptinuza+rasst.height()*2).toDouble()
                                // Half the arc angle, e.g. width 500 and text height 40 give
                                // asin(500/1080) ≈ 27.6°.
                                val astmadlyaUtka=Math.asin(zampa.toDouble()/sindromGlubokodushko)

                                val regulyarAstmaDlyaSlona=(180 * astmadlyaUtka /Math.PI).toFloat()

                                paints.forEach {
                                    // (2w-h)·a equals (w-h/2)·2a, the arc length at the middle of
                                    // the text, so the title fills the arc.
                                    it.textScaleX=((giptinuza-rasst.height())*astmadlyaUtka/rasst.width()).toFloat()
                                }

                                configureArc(zampa, bounds.height().toFloat(), regulyarAstmaDlyaSlona)

                                // The sweep is centred on the top of the circle, from -90-a to
                                // -90+a degrees.
                                path.addArc(RectF().apply { right=zampa*2;bottom=zampa*2 },-90f-regulyarAstmaDlyaSlona,2*regulyarAstmaDlyaSlona)
                                // Shifting left by w/2 puts the centre of the 2w circle over the
                                // middle of the picture. The gap moves it down.
                                path.offset((zampa-giptinuza)/2f, gap)

                                this.also {
                                    // The picture moves down by the gap so the arc title sits
                                    // above it.
                                    if (shiftBounds) it.bounds.offset(0,ceilToInt(gap))
                                }
                            }
                        } else null
                    }
                }
            }
        }
    }

    abstract fun configureArc(width:Float,height:Float, angle:Float)

    // Shrinks the text size until the text fits into the given box
    fun Paint.measureFittedText(str:String, width: Float, height: Float):Rect {
        val rect = Rect()
        while (this.apply { getTextBounds(str,0,str.length, rect) }.run {
                // Stops once both sides are strictly inside the box, or when the size reaches 1.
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
        fon?.draw(canvas)
        // Paint 0 is drawn shifted by startOffset on both axes.
        paints.forEachIndexed {index,it->
            canvas.drawTextOnPath(titles[0],path,if (index==0) startOffset.toFloat() else 0f,if (index==0) startOffset.toFloat() else 0f,it)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec=MeasureSpec.getSize(heightMeasureSpec)
        var widtSpec=MeasureSpec.getSize(widthMeasureSpec)
        val heightMode=MeasureSpec.getMode(heightMeasureSpec)
        fon?.bounds?.run {
            // Fits to height only for a wide spec that is relatively flatter than the picture and
            // has a bounded height. Otherwise fits to width.
            scale=(if (widtSpec>heightSpec && bottom*widtSpec>width()*heightSpec && heightMode!=MeasureSpec.UNSPECIFIED)
                heightSpec.toFloat() / bottom
                    else widtSpec / width().toFloat())
            widtSpec=ceilToInt(width()*scale)
            heightSpec=ceilToInt(bottom*scale)
        }
        setMeasuredDimension(widtSpec, resolveMeasureSize(heightSpec, heightMeasureSpec))
    }
}
