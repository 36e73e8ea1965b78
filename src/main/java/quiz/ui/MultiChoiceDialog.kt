/*
 * Shows a multi-select list whose checks are held as a bitmask, with bit i for item i, kept in
 * step with the ListView's own checks. Button 0 checks or clears all items, and button 1 dismisses
 * without changing the mask. Button 2 rebuilds the mask from the checks into selectedIndex and
 * then dismisses.
 */
package quiz.ui

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import ru.prilevex.painters_quiz.R

class MultiChoiceDialog(context: Context, private var selectedMask: Int, list: List<String?>,
                        colors: IntArray?, private val allowNone: Boolean) :
    ChoiceDialog(context, "vse", "otm", "ok") {
    /**
     * colors must hold at least one entry per list item.
     */
    private class CheckedAdapter(private val colors: IntArray, wrapper: ContextThemeWrapper, list: List<String?>) :
        ArrayAdapter<String>(wrapper, android.R.layout.simple_list_item_multiple_choice, list) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemView = super.getView(position, convertView, parent)
            itemView.setBackgroundColor(colors[position])
            return itemView
        }
    }

    /**
     * Redirects the base property to selectedMask, so the result is read as a mask.
     */
    override var selectedIndex: Int
        get() = selectedMask
        set(selectedIndex) {
            selectedMask = selectedIndex
        }
    private val checkedStates: BooleanArray

    init {
        // Mask 5 (binary 101) with three items gives checked, unchecked, checked.
        checkedStates = BooleanArray(list.size) { i -> selectedIndex and (1 shl i) != 0 }
        val listView = ListView(context)
        listView.id = R.id.qList
        // Zero height with weight 1 lets the list fill the space left in the dialog.
        listView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
        listView.setOnItemClickListener { _, _, position, _ ->
            onItemToggled(listView, position)
        }
        val adapter: ArrayAdapter<String> = if (colors != null) CheckedAdapter(colors,
            ThemeUtils.createThemedContext(context), list)
        else ArrayAdapter(ThemeUtils.createThemedContext(context),
            android.R.layout.simple_list_item_multiple_choice, list)
        listView.adapter = adapter
        listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        repeat(list.size) { i ->
            listView.setItemChecked(i, checkedStates[i])
        }
        buttons[0]?.setText(if (isMajorityChecked()) R.string.vse else R.string.ubr)
        customView = listView
    }

    private fun onItemToggled(listView: ListView, index: Int) {
        checkedStates[index] = !checkedStates[index]
        // The ListView has already flipped its own check. If that left nothing checked while an
        // empty choice is forbidden, the item is checked again in both places.
        if (!allowNone && checkedStates.none { it }) {
            listView.setItemChecked(index, true)
            checkedStates[index] = true
        }
        buttons[0]?.setText(if (isMajorityChecked()) R.string.vse else R.string.ubr)
    }

    /**
     * Replaces the base handler, so buttons do not set selectedIndex by their position.
     */
    override fun onClick(v: View?) {
        when (buttons.indexOf(v)) {
            0 -> {
                // True when fewer than half are checked, in which case everything is checked;
                // otherwise everything is cleared.
                val majority = isMajorityChecked()
                val listView = findViewById<ListView>(R.id.qList)!!
                val indices = 0 until listView.count
                // Если пустой выбор запрещён, один случайный пункт остаётся отмеченным
                for (index in if (!majority && !allowNone) indices - indices.filter { checkedStates[it] }.random() else indices) {
                    checkedStates[index] = majority
                    listView.setItemChecked(index, majority)
                }
                (v as Button).setText(if (majority) R.string.ubr else R.string.vse)
            }

            1 -> dismiss()
            2 -> {
                var mask = 0
                // The items are fed to shiftInBit from the last to the first, and the result
                // replaces the mask.
                for (i in checkedStates.indices.reversed())
                    mask = shiftInBit(mask, checkedStates[i])
                selectedIndex = mask
                dismiss()
            }
        }
    }

    /**
     * Counts strictly fewer than half: 2 of 5 gives 4 < 5, which is true, while 3 of 6 gives 6 <
     * 6, which is false.
     */
    private fun isMajorityChecked() = checkedStates.count { it } * 2 < checkedStates.size
}
