/*
 * Lays out one selectable row of three children, a bold label, a value view and a small icon, side
 * by side, mirrored for right-to-left text. The children are added only on first attach, so a
 * subclass can supply valueView through its own property. onMeasure splits the width, hands spare
 * room to the label and gives all three one common height; onLayout then places them in order
 * using the row's gravity. Touches on the value view or icon, and confirm keys on the value view,
 * go through handleTouch, which highlights the row while pressed and calls onSelected and
 * performClick on release.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import quiz.ui.ThemeUtils
import quiz.ui.VectorPathDrawable
import quiz.ui.buttonSize
import quiz.ui.ceilToInt
import quiz.ui.getResourceId
import quiz.ui.isLevelLocked
import quiz.ui.confirmKeys
import quiz.ui.measureSpec
import quiz.ui.dpToPxInt
import quiz.ui.setFrameBackground
import quiz.ui.twentiethSize
import quiz.ui.unspecifiedSpec
import quiz.ui.widestString

abstract class SelectableRow(val key: String, context: Context) : ViewGroup(context) {
	internal val locked = isLevelLocked(key)
	val act = context as Main
	/**
	 * Starts as GONE, so measuring and layout skip it; its drawable index is 8 for a locked key
	 * and 3 otherwise.
	 */
	val icon = ImageView(context).apply {
		adjustViewBounds = true
		scaleType = ImageView.ScaleType.FIT_START
		setImageDrawable(VectorPathDrawable(when (locked) {
			true -> 8
			false -> 3
		}))
		setColorFilter(ThemeUtils.getBaseColor(context))
		visibility = GONE
		setOnTouchListener { v, event -> handleTouch(v, event.actionMasked, MotionEvent.ACTION_CANCEL) }
	}

	private var gravity = Gravity.TOP or Gravity.START
		set(value) {
			if (field == value)
				return
			field = value
			if ((field and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
				field = field or Gravity.START
			if ((field and Gravity.VERTICAL_GRAVITY_MASK) == 0)
				field = field or Gravity.TOP
			requestLayout()
		}
	private val content = View(context)
	val label = WrappingLabel()
	open val valueView: View get() = content

	inner class WrappingLabel : AppCompatTextView(this@SelectableRow.context) {
		private var wrappedText = ""

		init {
			setGravity(Gravity.CENTER_VERTICAL or Gravity.START)
			setTypeface(null, Typeface.BOLD)
			val resId = getResourceId(this@SelectableRow.key, "string")
			// A string resource named key is shown with a trailing colon. Without one, the raw
			// key is shown.
			setText(if (resId>0) resources.getString(resId) + ":" else this@SelectableRow.key)
		}

		override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
			// The label is never measured narrower than its widest word plus padding: with 100 px
			// offered and a 120 px word with 10 px padding each side, it measures against 140 px
			// in the same mode.
			super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(ceilToInt(
				paint.measureText(wrappedText)) + paddingLeft
					+ paddingRight), MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec)
		}

		override fun setText(text: CharSequence?, type: TextView.BufferType?) {
			super.setText(text, type)
			// Keeps the widest whitespace-separated word for onMeasure; null text leaves an empty
			// string.
			var widest = ""
			text?.let {
				it.split(Regex("\\s"))?.let {
					widest = it.widestString(paint)
				}
			}
			wrappedText = widest
		}
	}

	open fun onSelected() {
	}

	fun handleTouch(v: View, action: Int, cancelAction: Int): Boolean {
		// Returns true for the down, up and cancel actions it handles, and false for any other so
		// the event is not consumed.
		if (action == MotionEvent.ACTION_DOWN)
			setBackgroundColor(ContextCompat.getColor(context, R.color.pproz))
		else if (action == MotionEvent.ACTION_UP || action == cancelAction) {
			setBackgroundColor(Color.TRANSPARENT)
			// A cancelled touch only clears the press.
			if (action == MotionEvent.ACTION_UP) {
				onSelected()
				v.performClick()
			}
		} else return false
		return true
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		val direction: Int = ViewCompat.getLayoutDirection(this)
		val h = b - t
		val innerTop = paddingTop
		val innerBottom = h - paddingBottom
		val rowWidth = r - l
		val horizontalGravity = Gravity.getAbsoluteGravity(gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK, direction)
		var x = when (horizontalGravity) {
			Gravity.CENTER_HORIZONTAL -> (rowWidth - measuredWidth) / 2
			Gravity.RIGHT -> rowWidth - measuredWidth
			else /* Gravity.LEFT */ -> 0
		}
		x += paddingLeft
		val parts = arrayOf(label, valueView, icon).let {
			// For right-to-left the order becomes icon, value, label, still placed from left to
			// right.
			if (direction == View.LAYOUT_DIRECTION_RTL)
				it.reverse()
			it
		}
		for (c in 0..2) {
			val child: View = parts[c]
			if (child.visibility != View.GONE) {
				val cw = child.measuredWidth
				val ch = child.measuredHeight
				val verticalGravity = (gravity and Gravity.VERTICAL_GRAVITY_MASK)
				val ct = when (verticalGravity) {
					// Centres within the padded area: top padding 10, inner bottom 110 and a 40 px
					// child give (110 - 10 - 40) / 2 + 10 = 40.
					Gravity.CENTER_VERTICAL -> (innerBottom - innerTop - ch) / 2 + innerTop
					Gravity.BOTTOM -> innerBottom - ch
					else /* Gravity.TOP, else*/ -> innerTop
				}

				child.layout(x, ct, x + cw, ct + ch)
				x += cw
			}
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val wSize = MeasureSpec.getSize(widthMeasureSpec)
		val parts = arrayOf<View>(icon, label, valueView)
		var remaining = wSize - paddingLeft - paddingRight
		var height = 0
		for (child in parts)
			if (child.visibility != View.GONE)
				child.let {
					// Each child is measured against a width limit of the smaller of the remaining
					// width and two thirds of the row; its height is exact only for a fixed layout
					// height, else unspecified.
					it.measure(it.measureSpec(kotlin.math.min(remaining, wSize*2/3)) { it.width },
					it.getLayoutParams().height.let {
						ch -> when (ch < 0) {
							true -> unspecifiedSpec
							else -> MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY)
						}})
					remaining -= it.measuredWidth
				}
		// Spare width goes to the label: a 600 px row with 20 px padding each side leaves 560;
		// icon 60, label 300 and value 150 leave 50, so the label is remeasured exactly at 350.
		if (remaining > 0)
			label.measure(MeasureSpec.makeMeasureSpec(label.measuredWidth + remaining, MeasureSpec.EXACTLY),
			unspecifiedSpec)
		parts[0].let { height = it.measuredHeight }
		for (i in 1 .. parts.lastIndex)
			parts[i].measuredHeight.let { if (height < it) height = it }
		height = height.coerceAtLeast(suggestedMinimumHeight)
		// Every child, hidden ones included, is remeasured to the common height: the largest
		// measured height of the three, or the minimum height if that is larger.
		for (child in parts)
			child.measure(MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
		setMeasuredDimension(wSize, height + paddingTop + paddingBottom)
	}

	override fun setEnabled(enabled: Boolean) {
		super.setEnabled(enabled)
		(0 until childCount).forEach { getChildAt(it).setEnabled(enabled) }
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		setPadding(twentiethSize, twentiethSize, twentiethSize, twentiethSize)
		// Attached again, the row keeps the children it already has.
		if (childCount > 0) return
		addView(label, LayoutParams(MATCH_PARENT, MATCH_PARENT))
		// A subclass backs valueView with its own property, which is initialised only after this
		// class's init. Reading it on attach sees the finished value.
		valueView.let {
			it.setMinimumWidth(buttonSize*2)
			it.setOnFocusChangeListener { _, hasFocus -> setFrameBackground(hasFocus) }
			it.setOnTouchListener { v, event -> handleTouch(v, event.actionMasked, MotionEvent.ACTION_CANCEL) }
			// KeyEvent.ACTION_DOWN and ACTION_UP have the same values as MotionEvent's, so confirm
			// key presses reuse the touch path.
			it.setOnKeyListener { v, _, event ->
				if (confirmKeys.contains(event.keyCode))
					handleTouch(v, event.action, 32)
				else false
			}
			addView(it, LayoutParams(MATCH_PARENT, MATCH_PARENT))
		}
		addView(icon, LayoutParams(iconWidth, MATCH_PARENT))
	}

	companion object {
		private val iconWidth = dpToPxInt(30f)
	}

	init {
		setTag(key)
	}
}
