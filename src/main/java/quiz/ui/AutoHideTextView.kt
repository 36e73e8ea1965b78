/*
 * A text view that takes the theme's base colour when attached and collapses to GONE whenever its
 * text is null or empty, so it takes no layout space until text is set.
 */
package quiz.ui

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class AutoHideTextView(context: Context) : AppCompatTextView(context) {
    override fun onAttachedToWindow() {
        setTextColor(ThemeUtils.getBaseColor(context))

        super.onAttachedToWindow()
    }

    override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        lengthBefore: Int,
        lengthAfter: Int
    ) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)

        visibility = if (text == null || text.length == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
}
