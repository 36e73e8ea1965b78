/*
 * Draws a two-thumb range slider on an image view: a full inactive track, an active span between
 * minProgress and maxProgress, and a thumb for each end. Progress runs from 0 to `max` and maps to
 * x through trackLength, which is set in onSizeChanged. Touch and D-pad input first choose
 * activeThumb, then updateFromX turns an x position into progress and assigns it to that thumb's
 * property. The property setters validate the value and report changes through RangeBarListener. A
 * negative minProgress hides the MIN thumb, which makes it a single-thumb bar.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.roundToInt
import quiz.ui.ThemeUtils
import quiz.ui.dpToPx
import quiz.ui.getLowBits
import quiz.ui.confirmKeys
import quiz.ui.unpackIndex

internal class RangeBar(context: Context) : AppCompatImageView(context) {
	private val activePaint: Paint
	private val inactivePaint: Paint
	private var listener: RangeBarListener? = null
	private val trackRect: RectF
	private var trackLength = 0F
	private var touchX = 0F
	/**
	 * This is the progress scale; updateFromX clamps both thumbs to 0..max.
	 */
	internal var max = 100
	internal var maxProgress = 100
		set(new) {
			// A new value is accepted only if it differs and is at least max(minProgress, 1) when
			// MIN is shown, or at least 0 when it is hidden. For example, with minProgress 0,
			// setting 0 is rejected. A rejected value is dropped silently, with no callback.
			if (new != field && new >= minProgress.coerceAtLeast(if (minProgress < 0) 0 else 1)) {
				field = new
				listener?.onProgressChanged(this)
			}
		}
	/**
	 * This starts at Int.MIN_VALUE, which keeps MIN hidden until a value no greater than
	 * maxProgress is assigned.
	 */
	internal var minProgress = Int.MIN_VALUE
		set(new) {
			if (new != field && new <= maxProgress) {
				field = new
				listener?.onProgressChanged(this)
			}
		}
	private var activeThumb: Thumb? = null
	private var dragging = false
	/**
	 * This holds ACTIVE_POINTER_INVALID until the first ACTION_DOWN records a real pointer id.
	 */
	private var pointerId: Int
	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

	init {
		with(Paint(Paint.ANTI_ALIAS_FLAG)) {
			style = Paint.Style.FILL
			color = ThemeUtils.getGradientSteps(context)[4]
			activePaint = this
		}
		with(Paint(Paint.ANTI_ALIAS_FLAG)) {
			style = Paint.Style.FILL
			color = ThemeUtils.getGradientSteps(context)[1]
			inactivePaint = this
		}
		pointerId = ACTIVE_POINTER_INVALID
		isFocusable = true
		// Width is still 0 here, so only the vertical bounds last; drawTrack rewrites left and
		// right on every call.
		trackRect = RectF(
			TRACK_INSET,
			THUMB_RADIUS - TRACK_STROKE,
			width - TRACK_INSET,
			THUMB_RADIUS + TRACK_STROKE
		)
	}

	override fun getAccessibilityClassName(): CharSequence = SeekBar::class.java.name

	internal fun setOnRangeBarChangeListener(l: RangeBarListener) {
		listener = l
	}

	@Synchronized
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// drawThumb leaves inactivePaint at alpha 86, so it is reset before the full track is
		// drawn.
		inactivePaint.alpha = 255
		drawTrack(canvas, TRACK_INSET, width - TRACK_INSET, inactivePaint)
		// The active span starts at 0 when MIN is hidden, so it always runs from the left end up
		// to maxProgress.
		drawTrack(
			canvas,
			progressToX(minProgress.coerceAtLeast(0)),
			progressToX(maxProgress),
			if (isEnabled) activePaint else inactivePaint
		)
		if (minProgress >= 0) drawThumb(progressToX(minProgress), Thumb.MIN == activeThumb, canvas)
		drawThumb(progressToX(maxProgress), Thumb.MAX == activeThumb, canvas)
	}

	@Synchronized
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// An unspecified width falls back to 200 px. The height is MEASURED_HEIGHT, capped by any
		// size the spec gives.
		val w = if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			MeasureSpec.getSize(widthMeasureSpec)
		} else PREFERRED_WIDTH
		val h = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			MEASURED_HEIGHT.coerceAtMost(MeasureSpec.getSize(heightMeasureSpec))
		} else MEASURED_HEIGHT
		setMeasuredDimension(w, h)
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		// progressToX and updateFromX both depend on this value. Until the first size change it is
		// 0, and updateFromX then yields progress 0.
		trackLength = (w - 2 * TRACK_INSET)
	}

	override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect)
		// Focus selects MAX for key input, and losing focus clears the selection, so onKeyDown
		// falls through to super.
		activeThumb = if (focused) Thumb.MAX else null
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		return if (activeThumb == null) super.onKeyDown(keyCode, event)
		else {
			// Left and right move the active thumb by one step. The x round trip through
			// updateFromX rounds back to that same step. For example, with max 20 and maxProgress
			// 10, pressing right gives progressToX(11) and then progress 11. When not focused, the
			// offset is 0.
			val offset = if (isFocused) when {
				keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> 1
				keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> -1
				// Confirm keys swap the focused thumb between MAX and MIN; with MIN hidden it stays
				// MAX.
				keyCode in confirmKeys -> 0.also {
					activeThumb = if (minProgress < 0 || activeThumb != Thumb.MAX) Thumb.MAX else Thumb.MIN
				}
				else -> return super.onKeyDown(keyCode, event)
			} else 0
			updateFromX(progressToX((if (activeThumb == Thumb.MAX) maxProgress else minProgress) + offset))
			true
		}
	}

	override fun onTouchEvent(ev: MotionEvent): Boolean {
		if (!isEnabled) return false
		when (ev.action and MotionEvent.ACTION_MASK) {
			MotionEvent.ACTION_DOWN -> {
				// The last pointer in the event becomes the tracked one.
				pointerId = ev.getPointerId(ev.pointerCount - 1)
				touchX = ev.getX(ev.findPointerIndex(pointerId))
				// A negative minProgress hides MIN, so it can never be hit.
				val distMinValue = abs(touchX - progressToX(minProgress))
				val distMaxValue = abs(touchX - progressToX(maxProgress))
				val minHit = minProgress >= 0 && distMinValue <= THUMB_RADIUS
				val maxHit = distMaxValue <= THUMB_RADIUS
				// When both thumbs are within reach, a touch in the right half takes MIN and one
				// in the left half takes MAX. For example, at width 400 a touch at 250 picks MIN.
				activeThumb = if (minHit && maxHit) {
					if (2 * touchX > width) Thumb.MIN else Thumb.MAX
				} else if (minHit) Thumb.MIN
				else if (maxHit) Thumb.MAX
				else return super.onTouchEvent(ev)
				startDrag(touchX)
				return true
			}
			MotionEvent.ACTION_POINTER_DOWN -> {
				val index = ev.pointerCount - 1
				touchX = ev.getX(index)
				pointerId = ev.getPointerId(index)
			}
			MotionEvent.ACTION_POINTER_UP -> {
				// The mask is applied before the shift, which yields the index of the pointer that
				// went up.
				val index = ev.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
				if (ev.getPointerId(index) == pointerId) {
					// If the tracked pointer lifts, tracking moves to whichever of the first two
					// pointers remains.
					val newPointerIndex = if (index == 0) 1 else 0
					touchX = ev.getX(newPointerIndex)
					pointerId = ev.getPointerId(newPointerIndex)
				}
			}
			MotionEvent.ACTION_MOVE -> {
				if (activeThumb == null) return true
				val x = ev.getX(ev.findPointerIndex(pointerId))
				if (dragging) updateFromX(x)
				else if (abs(x - touchX) > touchSlop) startDrag(x)
				return true
			}
			MotionEvent.ACTION_UP -> {
				val x = ev.getX(ev.findPointerIndex(pointerId))
				if (dragging) {
					updateFromX(x)
					endDrag()
					isPressed = false
				} else {
					// A tap without a drag is still wrapped in beginDrag and endDrag, so the
					// listener gets a start/stop pair and the thumb jumps to the tap position.
					beginDrag()
					updateFromX(x)
					endDrag()
				}
				// Clearing the thumb drops its highlight ring on the next draw.
				activeThumb = null
				invalidate()
				performClick()
				return true
			}
			MotionEvent.ACTION_CANCEL -> if (dragging) {
				endDrag()
				isPressed = false
			}
			else -> return true
		}
		invalidate()
		return true
	}

	/**
	 * For example, with max 20 and progress 10, this gives TRACK_INSET plus half of trackLength,
	 * the middle of the track.
	 */
	private fun progressToX(progress: Int) = TRACK_INSET + (progress.toFloat() * trackLength / max)

	private fun startDrag(x: Float) {
		isPressed = true
		invalidate()
		beginDrag()
		updateFromX(x)
		// This keeps a scrolling parent from taking over the gesture once a drag has begun.
		parent?.requestDisallowInterceptTouchEvent(true)
	}

	private fun updateFromX(x: Float) {
		// This is the inverse of progressToX, rounded and then clamped to 0..max.
		val progress = if (trackLength > 0) {
			((x - TRACK_INSET) / trackLength)
				.times(max)
				.roundToInt()
				.coerceIn(0..max)
		} else 0
		// Coincident thumbs would block one setter, because min cannot exceed max. The direction
		// of the move therefore picks the thumb: below moves MIN, otherwise MAX.
		if (minProgress == maxProgress) activeThumb = if (progress < minProgress) Thumb.MIN else Thumb.MAX
		if (Thumb.MIN == activeThumb) minProgress = progress
		else if (Thumb.MAX == activeThumb) maxProgress = progress
		invalidate()
	}

	private fun drawTrack(canvas: Canvas, x1: Float, x2: Float, paint: Paint) {
		trackRect.left = x1
		trackRect.right = x2
		canvas.drawRect(trackRect, paint)
	}

	private fun drawThumb(x: Float, active: Boolean, canvas: Canvas) {
		// These alpha changes persist after the call, and onDraw resets inactivePaint before the
		// next frame.
		inactivePaint.alpha = 86
		// The outer disc is translucent, less so when inactive. The inner dot is opaque, with a
		// third of the radius when enabled and a fifth when disabled. Only an enabled active thumb
		// gets the stroked ring.
		activePaint.alpha = if (active) 111 else 160
		val t = THUMB_RADIUS
		canvas.drawCircle(x, t, t, if (isEnabled) activePaint else inactivePaint)
		activePaint.alpha = 255
		// activePaint is back at full alpha here, and after the ring it is back in FILL style,
		// ready for the next drawTrack.
		canvas.drawCircle(x, t, t / (if (isEnabled) 3 else 5), activePaint)
		if (isEnabled) if (active) {
			activePaint.style = Paint.Style.STROKE
			activePaint.strokeWidth = STROKE_WIDTH * 2
			canvas.drawCircle(x, t, t - STROKE_WIDTH, activePaint)
			activePaint.style = Paint.Style.FILL
		}
	}

	private fun beginDrag() {
		dragging = true
		listener?.onStartTrackingTouch(this)
	}

	private fun endDrag() {
		dragging = false
		listener?.onStopTrackingTouch(this)
	}

	interface RangeBarListener {
		fun onStartTrackingTouch(bar: RangeBar)
		fun onStopTrackingTouch(bar: RangeBar)
		fun onProgressChanged(bar: RangeBar)
	}

	companion object {
		val THUMB_RADIUS = dpToPx(20f)
		val STROKE_WIDTH = dpToPx(1.5f)
		val TRACK_INSET = dpToPx(8f) + THUMB_RADIUS
		/**
		 * The height covers the thumb circle, whose centre sits at THUMB_RADIUS, plus TRACK_INSET
		 * below it.
		 */
		val MEASURED_HEIGHT = (THUMB_RADIUS + TRACK_INSET).roundToInt()
		const val PREFERRED_WIDTH = 200
		const val ACTIVE_POINTER_INVALID = 255

		val TRACK_STROKE = dpToPx(1f)

		/**
		 * In `packed`, getLowBits holds the upper value in the units of `values` and unpackIndex
		 * holds the span. The setter receives the span and the upper value translated back by
		 * values[0].
		 */
		fun create(context: Context, packed: Int, values: IntArray, setter: (span: Int, max: Int) -> Unit) = RangeBar(context).apply {
			setOnRangeBarChangeListener(object : RangeBarListener {
				override fun onStartTrackingTouch(bar: RangeBar) {}
				override fun onStopTrackingTouch(bar: RangeBar) {}
				override fun onProgressChanged(bar: RangeBar) = setter(bar.maxProgress - bar.minProgress, bar.maxProgress + values[0])
			})
			// Listener is set first so the setters below report initial values. E.g. values
			// [5,25], getLowBits 15, index 4 give max 20, maxProgress 10, minProgress 6, reported as
			// (4, 15).
			max = values[1] - values[0]
			// maxProgress is set before minProgress, because the min setter only accepts values no
			// greater than maxProgress.
			maxProgress = getLowBits(packed) - values[0]
			minProgress = maxProgress - unpackIndex(packed)
		}
	}

	enum class Thumb {
		MIN, MAX
	}
}
