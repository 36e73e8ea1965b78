/*
 * Hosts the quiz screens in one frame whose children keep a fixed order: content views first, then
 * a full-size ZoomView, then a centered progress bar. Screen changes go through animateSwap, which
 * builds the next view off the main thread, inserts it just under the ZoomView, slides it in while
 * fading the old one, and clears the activity's loading flag when done. ZoomView enlarges the
 * drawable of its image field by animating its matrix from the image's on-screen place, and lets
 * the user pan and scale it by touch or keys. It also draws a step-by-step hint whose steps share
 * the state, fraction and point fields with onDraw.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import quiz.ui.QuizPanel as StartView
import quiz.ui.ThemeUtils
import quiz.ui.animDuration
import quiz.ui.buttonSize
import quiz.ui.createTrianglePath
import quiz.ui.createUnitAnimator
import quiz.ui.getBoolPref
import quiz.ui.getGlobalRect
import quiz.ui.confirmKeys
import quiz.ui.putPref

/**
 * The code here keeps the ZoomView and the progress bar as the last two children, so content views
 * go below index childCount - 2; currView and animateSwap both rely on that order.
 */
internal class QuizLayout(context: Context) : FrameLayout(context) {

    /**
     * The context must be a Main activity, or this cast throws when the layout is built.
     */
    private val mainActivity = context as Main
    /**
     * Starts hidden; it is tinted in init and again by restoreStartView after a theme change.
     */
    internal val progressBar: ProgressBar = ProgressBar(context).apply { visibility = INVISIBLE }

    private val zoomView: ZoomView

    /**
     * A new instance on each access means no two views share one.
     */
    private val lp: LayoutParams
        get() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    // the top content view, lying below the zoom view and the progress bar
    internal val currView: View?
        get() = getChildAt(childCount - 3)

    internal val zoom: ZoomView
        get() = zoomView

    /**
     * After init the children are the panel, zoomView and progressBar in that order, so currView
     * (childCount - 3) is the panel at index 0.
     */
    init {
        tintProgress(progressBar)
        // The zoom view stays hidden until a zoom or hint animation shows it.
        zoomView = ZoomView().apply { visibility = INVISIBLE }

        addView(QuizPanel(context))
        addView(zoomView, lp)

        addView(progressBar, LayoutParams(buttonSize, buttonSize, Gravity.CENTER))
    }

    /**
     * Each attach to a window picks the sign-in path from the stored "gr" flag.
     */
    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (getBoolPref("gr")) mainActivity.startSignIn()
        else mainActivity.proceedAfterSignIn()
    }

    /**
     * The scheme name is prepended, so address must begin with what follows "https", such as "://".
     */
    fun loadWebPage(address: String): Job {
        // The WebView is created on the calling thread before the swap moves work to a background
        // dispatcher; the provider only hands this ready view back.
        val webView = WebView(context).apply {
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
                    Toast.makeText(context, description, Toast.LENGTH_SHORT).show()
                }

                @RequiresApi(Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
                    // Forwarding gives both callback versions one toast path on API 23 and up; a
                    // failed subresource of a loaded page shows none.
                    if (request.isForMainFrame) onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
                }
            }
            loadUrl("https$address")
            addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            })
        }
        // removeOld is false, so the current view stays beneath the page; handleBack later slides
        // that view back in with animateSwap() once the page has no history.
        return animateSwap({ webView }, false)
    }

    /**
     * Returns false only when a QuizPanel is on top, leaving the back press to the caller; every
     * other case is consumed. The checks run in order, so a WebView on top is handled before any
     * zoom state.
     */
    fun handleBack(): Boolean {
        val currView = currView
        return when {
            currView is QuizPanel -> false
            currView is WebView -> {
                // Page history is used first; once none is left, animateSwap with no provider
                // brings back child 0, which loadWebPage left under the page, and removes the
                // WebView as the old view.
                if (currView.canGoBack()) currView.goBack()
                else animateSwap()
                true
            }
            zoomView.zoomed -> {
                zoomView.exitZoom()
                true
            }
            else -> {
                mainActivity.loadAdAndScreen(7)
                true
            }
        }
    }

    /**
     * Returns whatever ThemeUtils.applyTint gives for the bar's indeterminate drawable; init and
     * restoreStartView ignore the result.
     */
    fun tintProgress(bar: ProgressBar): Drawable? {
        return ThemeUtils.applyTint(bar.context, bar.indeterminateDrawable)
    }

    /**
     * The theme is applied first, and the start view is rebuilt only when it is the top content
     * view; otherwise only the theme call takes effect here.
     */
    fun restoreStartView() {
        ThemeUtils.applyTheme(context)
        val view = currView
        (view as? StartView)?.also {
            removeView(it)
            // Index 0 puts the new view back under the zoom view; with one content view it becomes
            // currView again.
            addView(StartView(1, context), 0)
            tintProgress(progressBar)
        }
    }

    /**
     * Returns the launched Job at once; the swap itself runs on the main dispatcher. Without a
     * provider, or when it returns null, child 0 is animated instead and nothing new is added, as
     * in the WebView case of handleBack.
     */
    fun animateSwap(
            provider: () -> (View?) = { null },
            removeOld: Boolean = true
    ): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            // isLoading becomes true here, and onAnimationEnd turns it off.
            setReady(false)
            // Read before the insert, so oldView is the view that was on top before this swap.
            val oldView = currView
            var provided = true
            val view = withContext(Dispatchers.Default) {
                // Looper.prepare throws if the thread already has a looper, so it runs only once
                // per worker thread; this lets provider code that needs a looper run there.
                if (Looper.myLooper() == null) Looper.prepare()
                provider()
            }?.also {
                // Index 1 keeps the new view under the zoom view: old, zoom, progress becomes old,
                // new, zoom, progress, and currView is then the new view.
                addView(it, 1, lp)
            } ?: getChildAt(0).also { provided = false; it.alpha = 1F }
            // Played with reverse(), so the value falls toward 0; the incoming view slides toward
            // x 0 as width * value shrinks, and oldView fades with the same value.
            createUnitAnimator().also { anim ->
                anim.addUpdateListener {
                    (it.animatedValue as Float).also { value ->
                        view.x = width * value
                        // At value 0 the incoming view sits at x 0 and oldView is fully
                        // transparent.
                        oldView?.apply { alpha = value; invalidate() }
                        view.invalidate()
                    }
                }
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Runs only once the animation ends, so the old view is removed after it
                        // has faded, never before the slide.
                        if (removeOld) removeView(oldView)
                        // Only a newly provided view gets the true tag; a reused child 0 keeps its
                        // tag.
                        if (provided) view.tag = true
                        mainActivity.isLoading = false
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                })
                anim.reverse()
            }
        }
    }

    fun setReady(ready: Boolean) {
        // ready is inverted for isLoading, and columnsShown is set only when a QuizPanel is on top.
        mainActivity.isLoading = !ready
        (currView as? QuizPanel)?.also { it.columnsShown = ready }
    }

    /**
     * Full-size image view used both as a zoom screen and as a hint overlay. Hint steps run by
     * state: 0 and 1 draw circles at startPoint, 2 and 3 move a triangle up, 4 and 5 move it down,
     * and 6 or more draws nothing.
     */
    @Suppress("WeakerAccess")
    inner class ZoomView : AppCompatImageView(this@QuizLayout.context) {

        /**
         * Hint points in this view's own coordinates: the circle center, or the two ends of the
         * triangle's path.
         */
        private val startPoint = PointF(0F, 0F)
        private val endPoint = PointF(0F, 0F)

        private val diam: Float = resources.getDimension(R.dimen.diam)
        private val arrowHeight: Float = resources.getDimension(R.dimen.strel2)
        private val strokePaint: Paint
        private val fillPaint: Paint

        private val animator: ValueAnimator
        /**
         * Scratch array that applyTransform fills from imageMatrix.
         */
        private val matrixValues = FloatArray(9)
        /**
         * One key-press pan step in pixels, set in onSizeChanged; it is 0 until the first layout,
         * so keys pan nothing before then.
         */
        private var scale = 0F
        private val triangle: Path by lazy { createTrianglePath(diam, arrowHeight)
            .also { path ->
                path.offset(0F, -diam - arrowHeight)
                for (i in 0..2) path.addPath(path, Matrix().also { it.setRotate(90F) }) }
        }

        /**
         * Progress of the running hint animator; 1 means idle, and onDraw draws only below 1.
         */
        private var fraction = 1.0F
        /**
         * Source image for zoom and hint; enterZoom, showHint and centerOnImageView need it set,
         * and buildZoomAnimator returns null without it.
         */
        internal var image: ImageView? = null
        private val scaleDetector: ScaleGestureDetector
        /**
         * Hint step; 6 is the idle value, which onDown also sets to stop hint drawing.
         */
        private var state = 6

        private val gestureDetector: GestureDetector

        /**
         * Set by the zoom animator's end listener. Inside with(field) the receiver is the old
         * Boolean, so visibility and setImageDrawable still act on this view: going from true to
         * false hides it, shows the content view and drops the drawable. Any change resets
         * scaleType to FIT_CENTER, so buildZoomAnimator switches back to MATRIX before each
         * animation.
         */
        internal var zoomed = false
            set(value) {
                with(field) {
                    if (this == value) return
                    if (this) {
                        visibility = INVISIBLE
                        currView?.visibility = VISIBLE
                        setImageDrawable(null)
                    }
                    field = value
                    scaleType = ScaleType.FIT_CENTER
                }
            }

        init {
            strokePaint = Paint().apply { style = Paint.Style.STROKE }
            fillPaint = Paint().apply { style = Paint.Style.FILL_AND_STROKE }
            // Tracks the focus between scale events so a pinch also pans when the fingers move
            // together.
            scaleDetector = ScaleGestureDetector(
                    context,
                    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        private var lastFocusX = 0F
                        private var lastFocusY = 0F

                        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                            with(detector) {
                                // Starting focus, so the first onScale pans only by movement made
                                // after the gesture began.
                                lastFocusX = focusX
                                lastFocusY = focusY
                            }
                            return true
                        }

                        override fun onScale(detector: ScaleGestureDetector): Boolean {
                            with(detector) {
                                // Pans by the focus movement since the last event and scales about
                                // the current focus. The span ratio of the fingers sets the factor.
                                applyTransform(
                                        focusX - lastFocusX,
                                        focusY - lastFocusY,
                                        scaleFactor,
                                        PointF(focusX, focusY)
                                )
                                lastFocusX = focusX
                                lastFocusY = focusY
                            }
                            return true
                        }
                    })

            // One animator is shared by all flings, and onDown cancels it.
            animator = createUnitAnimator().apply { interpolator = TimeInterpolator { easeCurve(it) } }

            gestureDetector = GestureDetector(
                    context,
                    object : GestureDetector.SimpleOnGestureListener() {

                        override fun onScroll(
                                e1: MotionEvent?,
                                e2: MotionEvent,
                                distanceX: Float,
                                distanceY: Float
                        ): Boolean {
                            // Scroll distances are old minus new position, so they are negated to
                            // move the image with the finger.
                            applyTransform(-distanceX, -distanceY)
                            return true
                        }

                        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                            var lastX = 0F
                            var lastY = 0F
                            animator.apply {
                                // The shared animator may still run a previous fling, so it is
                                // cancelled and its listeners cleared before the new one is added.
                                cancel()
                                removeAllUpdateListeners()
                                addUpdateListener {
                                    applyTransform(
                                            lastX + velocityX * it.animatedFraction,
                                            lastY + velocityY * it.animatedFraction
                                    )
                                    lastX = velocityX * it.animatedFraction
                                    lastY = velocityY * it.animatedFraction
                                }
                                start()
                            }
                            ViewCompat.postInvalidateOnAnimation(this@ZoomView)
                            return true
                        }

                        override fun onSingleTapUp(e: MotionEvent): Boolean {
                            // A tap counts as a click, and performClick leaves zoom.
                            performClick()
                            return true
                        }

                        override fun onDown(e: MotionEvent): Boolean {
                            // Any new touch stops a running fling, and state 6 stops hint drawing
                            // in onDraw.
                            animator.cancel()
                            state = 6
                            ViewCompat.postInvalidateOnAnimation(this@ZoomView)
                            return true
                        }
                    })
        }

        private fun easeCurve(f: Float) = Math.exp((-4 / (1 - f)).toDouble()).toFloat()

        public override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            val f = fraction
            if (f < 1.0f && state < 6) {
                // At fraction 0.25 the fill radius is (1 - |0.5 - 1|) * diam / 2 = diam / 4 and
                // the ring radius 0.25 * diam; the fill peaks at diam / 2 at fraction 0.5 and
                // shrinks to 0 at 1.
                if (state < 2) {
                    canvas.drawCircle(
                            startPoint.x,
                            startPoint.y,
                            (1.0f - Math.abs(f * 2.0f - 1.0f)) * diam / 2.0f,
                            fillPaint
                    )
                    canvas.drawCircle(startPoint.x, startPoint.y, f * 2.0f * diam / 2.0f, strokePaint)
                } else {
                    val x = startPoint.x
                    // States 2 and 3 move the triangle from endPoint up to startPoint with
                    // positive arrowHeight. States 4 and 5 move it back down with negative
                    // arrowHeight.
                    val y = if (state < 4)
                        // At fraction 0.5 the triangle sits halfway between endPoint.y and
                        // startPoint.y.
                        endPoint.y + (startPoint.y - endPoint.y) * f
                    else startPoint.y + (endPoint.y - startPoint.y) * f
                    drawTriangle(canvas, x, y, diam, if (state < 4) arrowHeight else -arrowHeight)
                }
            }
        }

        /**
         * Builds a fresh path on each call and shifts it to (x, y); onDraw passes a negative
         * height for the downward steps.
         */
        fun drawTriangle(canvas: Canvas, x: Float, y: Float, len: Float, height: Float) {
            createTrianglePath(len, height).apply {
                offset(x, y)
                canvas.drawPath( this, fillPaint )
            }
        }

        public override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
            super.onSizeChanged(w, h, oldW, oldH)
            if (oldW == w && oldH == h) return
            // On the first layout the old size is 0, so the path is shifted by half the full size.
            triangle.offset((w - oldW) / 2f, (h - oldH) / 2f)
            // For a 1080 by 1920 view the key step is 1920 / 10 = 192 px.
            scale = Math.max(w, h) / 10F
        }

        public override fun onTouchEvent(event: MotionEvent): Boolean {
            // Both detectors see every event: the gesture detector is called first in the ||, so
            // it is never skipped, and super is tried only when neither handled the event.
            var handled = scaleDetector.onTouchEvent(event)
            handled = gestureDetector.onTouchEvent(event) || handled
            handled = handled || super.onTouchEvent(event)
            return handled
        }

        public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
            val x: Float
            val y: Float
            // Keys move the image opposite to the arrow, so the view pans toward the pressed
            // direction; with scale 192 a diagonal moves about 137 px per axis, about 194 px along
            // the diagonal.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP_LEFT -> {
                    x = scale / 1.4f
                    y = scale / 1.4f
                }
                KeyEvent.KEYCODE_DPAD_UP_RIGHT -> {
                    x = -scale / 1.4f
                    y = scale / 1.4f
                }
                KeyEvent.KEYCODE_DPAD_DOWN_LEFT -> {
                    x = scale / 1.4f
                    y = -scale / 1.4f
                }
                KeyEvent.KEYCODE_DPAD_DOWN_RIGHT -> {
                    x = -scale / 1.4f
                    y = -scale / 1.4f
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    applyTransform(-scale, 0F)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    x = scale
                    y = 0F
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    x = 0F
                    y = scale
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    applyTransform(0F, -scale)
                    return true
                }
                else -> {
                    // Confirm keys are checked before the zoom keys, so a key in confirmKeys
                    // leaves zoom even if it is also listed below.
                    if (confirmKeys.contains(keyCode)) {
                        performClick()
                        return true
                    }
                    when (keyCode) {
                        // Each press scales by a factor of 0.9 out or 1.1 in about the view
                        // center, so one step out then one in gives 0.99, not 1.
                        KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_ZOOM_OUT, KeyEvent.KEYCODE_STAR -> {
                            zoomBy(false)
                            return true
                        }
                        KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_POUND -> {
                            zoomBy(true)
                            return true
                        }
                    }
                    // Other keys get the default handling, and its result is returned.
                    return super.onKeyDown(keyCode, event)
                }
            }
            applyTransform(x, y)
            return true
        }

        fun zoomBy(zoomIn: Boolean) {
            scaleBy(1 + if (zoomIn) 0.1F else -0.1F)
        }

        fun scaleBy(factor: Float) {
            applyTransform(0F, 0F, factor)
        }

        /**
         * Scales about center first, then translates by (dX, dY) in pixels, both post-applied to
         * the current image matrix; a call that changes nothing returns before touching it. The
         * scale parameter is a factor and hides the key-step field of the same name.
         */
        fun applyTransform(
                dX: Float, dY: Float,
                scale: Float = 1F,
                center: PointF = PointF(width / 2F, height / 2F)
        ) {
            if (dX == 0F && dY == 0F && scale == 1F) return
            imageMatrix.also {
                it.getValues(matrixValues)
                if (scale != 1F) {
                    it.postScale(
                            scale, scale,
                            center.x, center.y
                    )
                    it.getValues(matrixValues)
                }
                if (dX != 0F || dY != 0F) {
                    it.postTranslate(dX, dY)
                }
            }
            // Redraws the view with the changed matrix.
            invalidate()
        }

        fun exitZoom() {
            // Undoes the focus taken in enterZoom.
            isFocusable = false
            // Played in reverse, the matrix runs from the zoomed values back to the image's
            // on-screen place; the end listener flips zoomed, so from a zoomed state it ends at
            // false and hides this view. Nothing happens when image is null.
            buildZoomAnimator()?.reverse()
        }

        /**
         * Builds one hint step: after a 1 second delay it runs for twice animDuration, writes its
         * progress into fraction for onDraw, shows this view on start and hides it on cancel.
         */
        fun buildAnimator(
                onAnimationEnd: () -> Unit
        ): ValueAnimator = createUnitAnimator().apply {
            interpolator = AccelerateInterpolator()
            duration = 2 * animDuration
            startDelay = 1000L
            addUpdateListener {
                fraction = it.animatedFraction
                this@ZoomView.invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {
                    this@ZoomView.visibility = VISIBLE
                }
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // The callback runs before state++, so a chained animator is built while state
                    // still holds the old step; it reads the new value once its delay ends.
                    // Passing 5 ends the sequence, as does leaving the quiz: the hint then stops
                    // and leaves any zoom it opened.
                    if (currView is QuizView) onAnimationEnd() else { state = 5; zoomed = false }
                    // The end of step 5 gives 6, which is above 5 and hides the overlay.
                    state++
                    if (state > 5) this@ZoomView.visibility = INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {
                    this@ZoomView.visibility = INVISIBLE
                }

                override fun onAnimationStart(animation: Animator) {}
            })
        }

        /**
         * The drawable is set while scaleType is still FIT_CENTER, so buildZoomAnimator reads that
         * fitted matrix as the zoom target before it switches to MATRIX.
         */
        fun enterZoom() {
            isFocusable = true
            requestFocus()
            setImageDrawable(image?.drawable)
            visibility = VISIBLE
            // The content view is hidden while zoomed; the zoomed setter shows it again.
            currView?.visibility = INVISIBLE
            buildZoomAnimator()?.also {
                it.start()
            }
        }

        fun buildZoomAnimator(): ValueAnimator? {
            val image = image ?: return null
            // Start values are the image's own matrix moved into this view's coordinates: with
            // translateX 10, the image 40 px right of this view and 8 px left padding,
            // startValues[2] is 10 + 40 + 8 = 58.
            val startValues = FloatArray(9).also { image.imageMatrix.getValues(it) }
            val imageRect = image.getGlobalRect()
            val viewRect = getGlobalRect()
            startValues[2] += imageRect.left + image.paddingLeft - viewRect.left
            startValues[5] += imageRect.top + image.paddingTop - viewRect.top

            // Each delta is this view's current matrix entry minus the start, so start + delta *
            // fraction reaches the current matrix at fraction 1.
            val deltas = FloatArray(9).also { imageMatrix.getValues(it) }.also { d -> d.indices.forEachIndexed { i, _ -> d[i] -= startValues[i] } }

            // Comes after the current matrix is read; from here the update listener sets the
            // matrix directly.
            scaleType = ScaleType.MATRIX

            return createUnitAnimator().also { anim ->
                var cur = 0F
                // Adds only the change since the last frame (fraction - cur), so played forward or
                // reversed the entries track start + delta * fraction; only the entries in
                // slideOrder move.
                anim.addUpdateListener {
                    slideOrder.forEach { i ->
                        startValues[i] += deltas[i] * (it.animatedFraction - cur)
                    }
                    imageMatrix.setValues(startValues)
                    cur = it.animatedFraction
                    postInvalidate()
                }
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        // Toggles rather than sets, so start() from the unzoomed state enters zoom
                        // and reverse() from the zoomed state leaves it.
                        zoomed = !zoomed
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                })
            }
        }

        /**
         * Runs the hint chain: highlight and click the image's parent, then highlight and click
         * this view, then the swipe steps of centerOnImageView. Each animator's end callback
         * builds the next one, and state++ after it moves to the next step. The image must have a
         * parent, or the non-null cast throws.
         */
        fun showHint(){
            state = 0
            (image?.parent as View).animateToViewAction { this@ZoomView.animateToViewAction { centerOnImageView() } }
            // Hidden for now; the first animator's start listener shows it after the delay.
            visibility = INVISIBLE
            putPref("ur", false)
        }

        /**
         * Taps and confirm keys leave zoom.
         */
        override fun performClick(): Boolean {
            exitZoom()
            return super.performClick()
        }

        /**
         * Needs at least two gradient colors: index 1 fills and index 0 strokes.
         */
        fun updatePaintColors() {
            val colors = ThemeUtils.getGradientColors(context)
            fillPaint.color = colors[1]
            strokePaint.color = colors[0]
        }
        private fun centerOnImageView() {
            // Requires image to be set; the hint runs its steps only while currView is a QuizView.
            val img = image!!
            val imageRect = img.getGlobalRect()
            val viewRect = this@ZoomView.getGlobalRect()

            val top = imageRect.top.toFloat()
            val bottom = imageRect.bottom.toFloat()
            val centerX = imageRect.exactCenterX() - viewRect.left
            // The triangle runs between the image's top and bottom at its horizontal center, in
            // this view's coordinates.
            startPoint.set(centerX, top - viewRect.top)
            endPoint.set(centerX, bottom - viewRect.top)
            updatePaintColors()
            val quiz = currView as QuizView
            buildAnimator {
                // Another step is built only while trySwipe returns true; it gets true after steps
                // 2 and 3 and false after 4 and 5, as state still holds the finished step here.
                if(quiz.trySwipe(state < 4))centerOnImageView()
            }.start()
        }

        // highlights the view, then clicks it and runs the action
        private fun View?.animateToViewAction(action: () -> Unit) = this?.let { view ->
            val targetRect = view.getGlobalRect()
            // Both rects are global, so subtracting this view's origin gives the target's center
            // in this view's coordinates for onDraw.
            val viewRect = this@ZoomView.getGlobalRect()
            startPoint.set(targetRect.exactCenterX() - viewRect.left, targetRect.exactCenterY() - viewRect.top)
            updatePaintColors()
            buildAnimator {
                // The click comes before action, so the next step is built after the click has
                // run.
                view.performClick()
                action()
            }.start()
        }
    }

    companion object {
        /**
         * Indices of the nine matrix values in android Matrix order: 0 scale X, 4 scale Y, 2
         * translate X, 5 translate Y; the skew and perspective entries keep the image's values
         * during the slide.
         */
        private val slideOrder = intArrayOf(0, 4, 2, 5)
    }
}
