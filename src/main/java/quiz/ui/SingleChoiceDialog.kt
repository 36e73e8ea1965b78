/*
 * Shows a single-choice list inside a ChoiceDialog with no buttons. Tapping an item stores its
 * index in selectedIndex, marks it checked and dismisses at once.
 */
package quiz.ui

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import ru.prilevex.painters_quiz.R

class SingleChoiceDialog(context: Context, override var selectedIndex: Int, list: List<String?>,
                         colors: IntArray?) : ChoiceDialog(context, null as String?) {
    /**
     * colors must hold at least one entry per list item.
     */
    private class SingleChoiceAdapter(list: List<String?>, private val colors: IntArray, wrapper: ContextThemeWrapper) :
        ArrayAdapter<String>(wrapper, android.R.layout.simple_list_item_single_choice, list) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemView = super.getView(position, convertView, parent)
            itemView.setBackgroundColor(colors[position])
            return itemView
        }
    }

    init {
        val listView = ListView(context)
        listView.id = R.id.qList
        listView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
        listView.setOnItemClickListener { _, _, index, _ -> onItemSelected(listView, index) }
        val adapter: ArrayAdapter<String> = if (colors != null) SingleChoiceAdapter(list, colors,
            ThemeUtils.createThemedContext(context))
        else ArrayAdapter(ThemeUtils.createThemedContext(context),
            android.R.layout.simple_list_item_single_choice, list)
        listView.adapter = adapter
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        // Marks the initial selection so it shows as checked when the dialog opens.
        listView.setItemChecked(selectedIndex, true)
        customView = listView
    }

    /**
     * Dismissal is still skipped when the base dismiss finds the activity inactive or finishing.
     */
    private fun onItemSelected(listView: ListView, index: Int) {
        selectedIndex = index
        listView.setItemChecked(selectedIndex, true)
        dismiss()
    }
}
