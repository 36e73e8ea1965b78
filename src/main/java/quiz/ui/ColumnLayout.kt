package quiz.ui

import android.content.Context
import android.view.ViewGroup
import androidx.core.view.children
import ru.prilevex.painters_quiz.Main
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Children are placed row by row, left to right, and the column count depends on the current
 * orientation.
 */
class ColumnLayout (context:Context): ViewGroup(context) {
    var spacing=0

    private var reversed=false

    val activity=context as Main

    // A negative value flips which orientation gets the extra column
    var columns=1
        set(value) {
        // The sign is kept apart from the count: columns = -2 stores 2 and sets reversed.
        field=abs(value)
        reversed = value<0
        requestLayout()
    }

    // One extra column when the landscape state and the reversed flag agree
    private fun computeColumnCount()=columns+boolToInt(!(activity.isLandscape xor reversed))

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val colCount=computeColumnCount()
        // Rounded up so a short last row still counts, e.g. 7 children in 3 columns give 3 rows.
        val rowCount=ceil(childCount.toFloat()/colCount).toInt()
        var height=0

        height+=spacing*(rowCount-1)
        height+=paddingTop+paddingBottom

        val width = MeasureSpec.getSize(widthMeasureSpec)

        val widthAvail=width-paddingRight-paddingLeft

        // Spacing sits only between cells. For 300 px, spacing 10 and 3 columns: 310/3-10 = 93,
        // and 3*93+2*10 = 299.
        val cellWidth=(widthAvail+spacing)/colCount-spacing

        // Each row's share of the offered height, after row gaps and padding.
        val cellMeasuredHeight=(MeasureSpec.getSize(heightMeasureSpec)-height)/max(rowCount,1)

        var tallest=0


        val cellWidthSpec=MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)

        // Measure every cell and remember the tallest one
        val cells=children.iterator()
        // A layout with no children measures to its padding alone.
        if (!cells.hasNext()) return setMeasuredDimension(width, paddingTop+paddingBottom)

        cells.next().run {
            measure(
                cellWidthSpec,
                MeasureSpec.makeMeasureSpec(max(cellMeasuredHeight,layoutParams.height), MeasureSpec.UNSPECIFIED)
            )
            tallest=measuredHeight
        }

        cells.forEach {
            it.measure(
                cellWidthSpec,
                MeasureSpec.makeMeasureSpec(max(cellMeasuredHeight,it.layoutParams.height), MeasureSpec.UNSPECIFIED)
            )
            with(it.measuredHeight) {
                if (tallest<this) tallest=this
            }
        }

        // Shorter cells are measured again at the tallest height; a cell that keeps its own height
        // stays so.
        var rowHeight=0
        children.forEachIndexed { index, view ->

            with(view.measuredHeight) {
                if (this!=tallest) {
                    view.measure(
                        cellWidthSpec,
                        MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY)
                    )
                }
            }

            // As onLayout places them: each row, the last one too, adds its tallest cell.
            rowHeight=max(rowHeight,view.measuredHeight)
            if ((index+1)%colCount==0 || index==childCount-1) {
                height+=rowHeight
                rowHeight=0
            }
        }


        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        var l=paddingLeft

        var t=paddingTop

        val columnCount=computeColumnCount()

        var rowHeight=0
        children.forEachIndexed { index, view ->


            view.layout(l,t,l+view.measuredWidth, t+view.measuredHeight)
            rowHeight=max(rowHeight,view.measuredHeight)
            // After the last column, the next child starts a new row at the left padding, below
            // the row's tallest cell.
            if ((index+1)%columnCount==0) {
                l=paddingLeft
                t+=rowHeight+spacing
                rowHeight=0
            }
            else  l+=view.measuredWidth+spacing
        }

    }
}
