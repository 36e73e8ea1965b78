/*
 * Builds a dialog from a message, a divider line, a title, an optional customView and a row of
 * buttons, one per non-null label. A button click stores its position in selectedIndex and
 * dismisses the dialog. The companion keeps one dialog at a time: show dismisses the current one
 * first, and dismiss clears the slot.
 */
package quiz.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ActionMode
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import ru.prilevex.painters_quiz.Main
import ru.prilevex.painters_quiz.QuizButton
import ru.prilevex.painters_quiz.R

/**
 * A null label yields no button but keeps its slot in buttons, so indexes still match label
 * positions.
 */
open class ChoiceDialog(context: Context, vararg labels: String? = arrayOf("ok")) :
    Dialog(context, ThemeUtils.getDialogTheme(context)), View.OnClickListener {

    private val activity: Main
    private val dividerColor: Int
    protected val buttons: Array<QuizButton?>
    var messageText: CharSequence? = null
        set(value) {
            field = value
            messageView.setText(value)
        }
    var titleText: CharSequence? = null
        set(value) {
            field = value
            titleView.setText(value)
        }
    /**
     * Read only in onCreate, so it must be set before the dialog is shown.
     */
    var customView: View? = null
    private val messageView: AutoHideTextView
    private val titleView: AutoHideTextView
    private val buttonLayout: LinearLayout
    private var actionMode: ActionMode? = null
    /**
     * Stays -1 unless a button is clicked.
     */
    open var selectedIndex: Int = -1
    var dismissAction: () -> Unit = {}

    init {
        activity = context as Main
        dividerColor = ThemeUtils.blendColors(context, 0.1f)
        buttons = labels.map { label ->
            label?.let { QuizButton(context, it).apply { setOnClickListener(this@ChoiceDialog) } }
        }.toTypedArray()
        messageView = AutoHideTextView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.pproz))
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTypeface(null, Typeface.BOLD)
        }
        titleView = AutoHideTextView(context).apply { minHeight = minButtonHeight }
        buttonLayout = LinearLayout(context).apply {
            setBackgroundColor(ThemeUtils.darken(dividerColor))
            for (button in buttons) {
                // Weight 1 on each button splits the row width equally among them.
                button?.let { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f).applyUniformMargins()) }
            }
        }
        // Requested here because the feature must be set before onCreate calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.attributes?.windowAnimations = R.style.Perehod
    }

    fun setMessageRes(textResId: Int): ChoiceDialog {
        messageText = context.resources.getText(textResId)
        return this
    }

    /**
     * Removes the window view directly instead of calling the superclass dismiss. When the
     * activity is inactive or finishing, nothing happens, not even dismissAction. The finally
     * block runs the cleanup even if the removal throws.
     */
    override fun dismiss() {
        if (activity.mActive && !activity.isFinishing) {
            try {
                window?.windowManager?.removeViewImmediate(window?.decorView)
            } finally {
                actionMode?.finish()
                window?.closeAllPanels()
                onStop()
                dismissAction()
                currentDialog = null
                activity.isLoading = false
            }
        }
    }

    /**
     * Kept so dismiss can finish an open action mode.
     */
    override fun onActionModeStarted(mode: ActionMode) {
        super.onActionModeStarted(mode)
        actionMode = mode
    }

    override fun onClick(v: View?) {
        // Clicks from other views are ignored, and indexOf counts null slots too.
        if (v in buttons) {
            selectedIndex = buttons.indexOf(v)
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            minimumWidth = largeSize
            setBackgroundColor(dividerColor)
            addView(messageView)
            addView(View(context).apply { setBackgroundColor(ThemeUtils.blendColors(context, 1.0f)) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxInt(2.0f)))
            addView(titleView)
            addView(buttonLayout)
            // Inserting at childCount - 1 places the custom view just above the button row.
            customView?.let { addView(it, childCount - 1) }
        }
        setContentView(inner)
    }

    override fun show() {
        currentDialog?.dismiss()
        currentDialog = this
        super.show()
    }

    companion object {
        private val minButtonHeight = dpToPxInt(105.0f)
        var currentDialog: ChoiceDialog? = null
    }
}
