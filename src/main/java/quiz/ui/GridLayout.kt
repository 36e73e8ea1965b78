package quiz.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup

class GridLayout(
    context: Context,
    val columnCount:Int
): ViewGroup(context) {

    private val rowHeights=ArrayList<Int>(1)

    /**
     * The initializer bypasses the setter, so this default is not applied as padding.
     */
    private var cellSpacing=3
        set(value) {
            field = value
            setPadding(value,value,value,value)
        }

    /**
     * Every child gets the theme background and the minimum height before it is added.
     */
    override fun addView(child: View?, index: Int, params: LayoutParams?) {
        child.apply {
            this?.setBackgroundColor(ThemeUtils.getThemeColors()[2])
            this?.minimumHeight = buttonSize
        }.also { super.addView(it, index, params) }
    }

    private var firstColumnWidth=0

    private fun layoutRow(startIndex:Int, availableWidth:Int, availableHeight:Int):Pair<Int, Int>? {
        // A row always takes columnCount consecutive children from startIndex.
        val cells=(startIndex until columnCount+startIndex)
            .map { getChildAt(it) }.toTypedArray()
        // Measuring cells inside row
        val rowWidth=availableWidth-cellSpacing*(cells.size-1)
        // The first cell may take up to 3/(columnCount+2) of the row: 300 of 500 px when
        // columnCount is 3.
        val firstCellMaxWidth=rowWidth*3/(columnCount+2)
        cells[0].run {
            measure(
                MeasureSpec.makeMeasureSpec(firstCellMaxWidth, MeasureSpec.AT_MOST),
                cells[0].measureSpec(availableHeight) { height }
            )
            // A narrower first cell is stretched to the widest first cell, so the first column
            // lines up.
            if (measuredWidth<firstColumnWidth) {
                measure(
                    MeasureSpec.makeMeasureSpec(firstColumnWidth, MeasureSpec.EXACTLY),
                    cells[0].measureSpec(availableHeight) { height }
                )
            }
            // A wider first cell widens the first column of every row
            if (measuredWidth>firstColumnWidth) {
                firstColumnWidth=measuredWidth
                return null
            }
        }
        // The other columns share what is left equally: (500-300)/2 = 100 px.
        val measureWidth=(rowWidth-cells[0].measuredWidth)/(columnCount-1)
        var rowHeight = cells[0].measuredHeight
        // A taller cell raises the row height, so the row is measured again from its first cell
        var i=1
        while (i<columnCount) {
            val child=cells[i]
            child.measure(
                MeasureSpec.makeMeasureSpec(if (i>0) measureWidth else cells[0].measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.UNSPECIFIED)
            )
            if (child.measuredHeight>rowHeight) {
                rowHeight=child.measuredHeight
                i=0
                // Skipping i++ makes the pass start again from the first cell.
                continue
            } else if (child.measuredHeight<rowHeight) child.measure(
                MeasureSpec.makeMeasureSpec(if (i>0) measureWidth else cells[0].measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)
            )
            i++
        }
        val totalWidth=cells.sumOf { it.measuredWidth+cellSpacing }-cellSpacing
        // Returns the row width with gaps and the row height. Null means measuring has to restart.
        return totalWidth to cells.maxOf { it.measuredHeight }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        /*
        Rows are measured one after another. When a row reports a first cell wider than
        the widest one so far, the collected row heights are dropped and measuring
        starts over from the first row with the new first-column width.
         */
        if (childCount==0) {
            setMeasuredDimension(0,0)
            return
        }
        rowHeights.clear()
        val availableWidth=MeasureSpec.getSize(widthSpec)
        val availableHeight=MeasureSpec.getSize(heightSpec)
        firstColumnWidth=0
        var maxRowWidth = 0
        var index = 0
        while (index < childCount) {
            val row = layoutRow(index, availableWidth, availableHeight)
            // firstColumnWidth only grows, so each restart is measured against a wider first
            // column.
            if (row==null) {
                rowHeights.clear()
                index=0
                continue
            }
            val (rowWidth, rowHeight) = row
            maxRowWidth=maxRowWidth.coerceAtLeast(rowWidth)
            rowHeights.add(rowHeight)
            index+=columnCount
        }

        // Height is the row heights plus a cellSpacing gap between rows and the padding.
        setMeasuredDimension(maxRowWidth+paddingLeft+paddingRight,rowHeights.sum()+cellSpacing*(rowHeights.size-1)+paddingTop+paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top=paddingTop
        (0 until childCount step columnCount).forEach { index ->
            var leftPadding=(r-l-measuredWidth)/2+paddingLeft
            (index until (index + columnCount)).forEach { ind ->
                val child = getChildAt(ind)
                val cellWidth=child.measuredWidth
                child.layout(leftPadding,top,leftPadding+cellWidth,top+child.measuredHeight)
                leftPadding+=cellWidth+cellSpacing
            }
            // Every cell in a row has the same measured height, so the last cell gives the row's
            // height.
            top+=getChildAt(columnCount+index-1).measuredHeight+cellSpacing
        }
    }
}
