package quiz.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import ru.prilevex.painters_quiz.Main

abstract class AutoSizeFrameLayout(
	context: Context
) : FrameLayout(
	context
) {
	abstract fun onCreateView(w: Int, h: Int): View?

	internal var heightLimit = Int.MAX_VALUE

	/**
	 * Throws ClassCastException unless the context is a Main.
	 */
	val act = context as Main

	override fun setVisibility(visibility: Int) {
		super.setVisibility(visibility)

		// Every visibility change rebuilds the view at the current size and hands it to act.
		act.setBanner(onCreateView(width, height))
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// A gone layout takes no space.
		if (visibility == GONE) {
			setMeasuredDimension(
				0,
				0
			)
		} else {
			// Height is capped at heightLimit; the default Int.MAX_VALUE leaves it uncapped.
			val h = MeasureSpec.getSize(
				heightMeasureSpec
			).coerceAtMost(
				heightLimit
			)
			val w = MeasureSpec.getSize(widthMeasureSpec)

			getChildAt(0)?.let {
				measureChild(it, widthMeasureSpec, heightMeasureSpec)
			}

			setMeasuredDimension(
				w,
				h
			)
		}
	}

	override fun onSizeChanged(
		w: Int,
		h: Int,
		oldw: Int,
		oldh: Int
	) {
		super.onSizeChanged(
			w,
			h,
			oldw,
			oldh
		)

		var newView: View?

		if (getChildAt(0) != null) {
			// Skips the rebuild for an empty size or when the child already has this size.
			if (w <= 0 || h <= 0 || getChildAt(0).width == w && getChildAt(0).height == h) return

			removeAllViews()

			newView = onCreateView(w, h)

			// Retries once; a second null is still passed to setBanner.
			if (newView == null) newView = onCreateView(w, h)
		} else {
			newView = onCreateView(w, h)
		}


		act.setBanner(newView)
	}
}
