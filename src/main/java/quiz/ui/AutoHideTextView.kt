package quiz.ui

import android.content.Context
import android.view.View
import androidx.appcompat.widget.e0_2

class AutoHideTextView(context: Context) : e0_2(context) {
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
