/*
 * Shows a titled SelectableRow whose value area is a horizontal strip of square icons, one per
 * Boolean, each drawn from boolToInt of its flag; a null title becomes an empty key and a null
 * list leaves the strip empty.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import quiz.ui.boolToInt
import quiz.ui.dpToPxInt
import quiz.ui.VectorPathDrawable

class BoolIconRow(title:String?, values: List<Boolean>?, context:Context): SelectableRow(title?:"", context) {
	companion object {
		private val iconWidth = dpToPxInt(30f)
	}
	private val boolIcons =
			LinearLayout(context).apply {
			values?.forEach{
				addView(ImageView(context).apply {
					scaleType = ImageView.ScaleType.FIT_CENTER
					gravity = Gravity.END or Gravity.CENTER_VERTICAL
					setImageDrawable(VectorPathDrawable(boolToInt(it)))
				},LinearLayout.LayoutParams(iconWidth, iconWidth))
			}
	}

	override val valueView: LinearLayout get() = boolIcons
}
