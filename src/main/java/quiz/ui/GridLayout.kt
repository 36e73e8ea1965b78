package quiz.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup

class GridLayout(
    context: Context,
    val stolbs:Int
): ViewGroup(context) {

    private val rowHeights=ArrayList<Int>(1)

    /**
     * The initializer bypasses the setter, so this default is not applied as padding.
     */
    private var tabpad=3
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

    private var maxWidth=0

    private fun layoutRow(startIndex:Int, widthSance:Int, heightSance:Int):Pair<Int, Int>? {
        // A row always takes stolbs consecutive children from startIndex.
        val cactuses=(startIndex until stolbs+startIndex)
            .map { getChildAt(it) }.toTypedArray()
        // Measuring cells inside row
        val rowSance=widthSance-tabpad*(cactuses.size-1)
        // The first cell may take up to 3/(stolbs+2) of the row: 300 of 500 px when stolbs is 3.
        val cellWidthSance=rowSance*3/(stolbs+2)
        cactuses[0].run {
            measure(
                MeasureSpec.makeMeasureSpec(cellWidthSance, MeasureSpec.AT_MOST),
                cactuses[0].measureSpec(heightSance) { height }
            )
            // A narrower first cell is stretched to the widest first cell, so the first column
            // lines up.
            if (measuredWidth<maxWidth) {
                measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    cactuses[0].measureSpec(heightSance) { height }
                )
            }
            // A wider first cell widens the first column of every row
            if (measuredWidth>maxWidth) {
                maxWidth=measuredWidth
                return null
            }
        }
        // The other columns share what is left equally: (500-300)/2 = 100 px.
        val measureWidth=(rowSance-cactuses[0].measuredWidth)/(stolbs-1)
        var heighst = cactuses[0].measuredHeight
        // A taller cell raises the row height, so the row is measured again from its first cell
        var i=1
        while (i<stolbs) {
            val child=cactuses[i]
            child.measure(
                MeasureSpec.makeMeasureSpec(if (i>0) measureWidth else cactuses[0].measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heighst, MeasureSpec.UNSPECIFIED)
            )
            if (child.measuredHeight>heighst) {
                heighst=child.measuredHeight
                i=0
                // Skipping i++ makes the pass start again from the first cell.
                continue
            } else if (child.measuredHeight<heighst) child.measure(
                MeasureSpec.makeMeasureSpec(if (i>0) measureWidth else cactuses[0].measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heighst, MeasureSpec.EXACTLY)
            )
            i++
        }
        val cheesii=cactuses.sumOf { it.measuredWidth+tabpad }-tabpad
        // Returns the row width with gaps and the row height. Null means measuring has to restart.
        return cheesii to cactuses.maxOf { it.measuredHeight }
    }

    override fun onMeasure(widthSance: Int, heightSance: Int) {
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
        val availableWidth=MeasureSpec.getSize(widthSance)
        val heightA=MeasureSpec.getSize(heightSance)
        maxWidth=0
        var widt = 0
        var index = 0
        while (index < childCount) {
            val res = layoutRow(index, availableWidth, heightA)
            // maxWidth only grows, so each restart is measured against a wider first column.
            if (res==null) {
                rowHeights.clear()
                index=0
                continue
            }
            val (rowWidth, rohHeight) = res
            widt=widt.coerceAtLeast(rowWidth)
            rowHeights.add(rohHeight)
            index+=stolbs
        }

        // Height is the row heights plus a tabpad gap between rows and the padding.
        setMeasuredDimension(widt+paddingLeft+paddingRight,rowHeights.sum()+tabpad*(rowHeights.size-1)+paddingTop+paddingBottom)
    }

    override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        var deliris=paddingTop
        (0 until childCount step stolbs).forEach { index ->
            var leftPadding=(p3-p1-measuredWidth)/2+paddingLeft
            (index until (index + stolbs)).forEach { ind ->
                val child = getChildAt(ind)
                val lau=child.measuredWidth
                child.layout(leftPadding,deliris,leftPadding+lau,deliris+child.measuredHeight)
                leftPadding+=lau+tabpad
            }
            // Every cell in a row has the same measured height, so the last cell gives the row's
            // height.
            deliris+=getChildAt(stolbs+index-1).measuredHeight+tabpad
        }
    }
}
