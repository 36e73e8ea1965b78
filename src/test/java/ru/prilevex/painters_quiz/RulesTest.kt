/*
 * Runs app code under Robolectric and checks it against fixed numbers. Each test first calls
 * launch(), then builds views with main as their Context. It measures, lays out or draws them by
 * hand, and reads drawings back pixel by pixel from ARGB_8888 bitmaps.
 */
package ru.prilevex.painters_quiz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.View.MeasureSpec
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import quiz.ui.ColumnLayout
import quiz.ui.FittingTextView
import quiz.ui.GridLayout
import quiz.ui.VectorPathDrawable
import quiz.ui.formatRange
import quiz.ui.getLowBits
import quiz.ui.iconsSmall
import quiz.ui.isSet
import quiz.ui.numberToText
import quiz.ui.packIndexPair
import quiz.ui.shiftInBit
import quiz.ui.unpackIndex

class RulesTest : AppTest() {
    @Test
    fun paintingRecordsDecodeToTheirFields() {
        launch()
        // Rows starting with # are skipped, so the i-th remaining row must describe
        // Painting.all[i]; a column that is not a whole number counts as 0.
        File("tools/data/paintings.tsv").readLines().filter { !it.startsWith("#") }.forEachIndexed { i, line ->
            val f = line.split('\t').map { it.toIntOrNull() ?: 0 }
            val p = Painting.all[i]
            // The year packs f[1] less 1297 from bit 10 up, f[2] from bit 5 and f[3] below, so
            // 1503, 0, 0 gives 206 shl 10 = 210944.
            assertEquals(listOf(f[0], (f[1] - 1297) shl 10 or (f[2] shl 5) or f[3], i + 1, f[9], 24 + i, f[8], f[7]),
                listOf(p.painter, p.year, p.title, p.link, p.file, p.info, p.genre))
            assertEquals(listOf(f[6] == 1, f[5] == 1, f[4] == 1), listOf(p.doubleAnswer, p.hasNote, p.approxDate))
        }
    }

    @Test
    fun packedSettingsAndTheirTexts() {
        launch()
        // 524308 is 8 × 65536 + 20: 20 sits in the low bits and 7 is kept plus one above them,
        // which is why -1 packs to plain 21.
        assertEquals(524308, packIndexPair(20, 7))
        assertEquals(20, getLowBits(524308))
        assertEquals(7, unpackIndex(524308))
        assertEquals(21, packIndexPair(21, -1))
        assertEquals(-1, unpackIndex(21))
        // Shifting 2 up one place and bringing in a 1 gives binary 101, so bit 2 is set and bit 1
        // is not.
        assertEquals(5, shiftInBit(2, true))
        assertTrue(isSet(5, 2))
        assertFalse(isSet(5, 1))
        // The first argument is the span below the upper value, so 20 − 7 = 13 is the lower end; a
        // third item of 1 gives Roman centuries, and a span of -1 writes only the upper value.
        assertEquals("XIII c.—XX c.", formatRange(7, 20, intArrayOf(13, 20, 1)))
        assertEquals("7—10", formatRange(3, 10, intArrayOf(0, 10)))
        assertEquals("21", formatRange(-1, 21, intArrayOf(10, 30)))
        assertEquals("MCMXCIX c.", numberToText(1999, false))
        assertEquals("IV c. BC", numberToText(-4, false))
    }

    private fun VectorPathDrawable.pixels(): Bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888).also {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        draw(Canvas(it))
    }

    @Test
    fun vectorPathsParseTheirViewportShapesAndColours() {
        launch()
        // A minus sign also separates numbers, and a short colour is spread to six digits.
        val square = VectorPathDrawable("24,24{3,3 18,0 0,18-18,0}~f00")
        assertEquals(24, square.intrinsicWidth)
        // The later points are offsets, giving corners 3,3, 21,3, 21,21 and 3,21.
        assertEquals(Color.RED, square.pixels().getPixel(12, 12))
        assertEquals(Color.TRANSPARENT, square.pixels().getPixel(1, 1))
        val star = VectorPathDrawable("24,24{12,12g10 0,0~00ff00").pixels()
        assertEquals(Color.GREEN, star.getPixel(12, 12))
        assertEquals(Color.TRANSPARENT, star.getPixel(12, 23))
        // A second smooth segment reflects the control point of the one before it.
        assertEquals(Color.RED, VectorPathDrawable("40,24{2,12q5-10,10,0t10,0t10,0}~f00").pixels().getPixel(27, 9))
        // The caller's canvas gets back its matrix and clip.
        val canvas = Canvas(Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888))
        square.draw(canvas)
        // A new Canvas starts at save count 1, so a save left unrestored inside draw would raise
        // it.
        assertEquals(1, canvas.saveCount)
        // Each non-null icon must put at least one opaque pixel on its middle row.
        for (icon in iconsSmall.filterNotNull()) {
            val drawn = VectorPathDrawable(icon).pixels()
            assertTrue(icon, (0 until 24).any { x -> Color.alpha(drawn.getPixel(x, 12)) == 255 })
        }
    }

    @Test
    fun rangeBarKeepsItsThumbsInOrder() {
        launch()
        var reported = 0 to 0
        val centuries = RangeBar.create(main, 524308, intArrayOf(13, 20, 1)) { span, upper -> reported = span to upper }
        // Upper 20 and span 7 over centuries 13 to 20 give max 20 − 13 = 7, the upper thumb at 7
        // and the lower at 20 − 7 − 13 = 0; create already reports 7 and 20.
        assertEquals(listOf(7, 7, 0), listOf(centuries.max, centuries.maxProgress, centuries.minProgress))
        assertEquals(7 to 20, reported)
        // A lower thumb past the upper one is refused.
        centuries.minProgress = 8
        assertEquals(0, centuries.minProgress)
        // An upper value of 13 + 3 = 16 over a lower end of 13 gives span 3.
        centuries.maxProgress = 3
        assertEquals(3 to 16, reported)
        centuries.minProgress = 3
        centuries.maxProgress = 2
        assertEquals(3, centuries.maxProgress)
        // A plain number has no lower thumb, so its upper one may go down to 0.
        val answers = RangeBar.create(main, 4, intArrayOf(3, 5)) { _, upper -> reported = 0 to upper }
        assertEquals(Int.MIN_VALUE, answers.minProgress)
        answers.maxProgress = 0
        // Position 0 is the range start, 3.
        assertEquals(0 to 3, reported)
        // A small negative MIN is hidden too: a tap at the left end does not take it.
        val hidden = RangeBar.create(main, packIndexPair(14, 2), intArrayOf(13, 20, 1)) { _, _ -> }
        // Upper 14 with span 2 puts the lower end at 12, one below 13, hence -1.
        hidden.layout(0, 0, 400, RangeBar.MEASURED_HEIGHT)
        tap(hidden)
        assertEquals(-1, hidden.minProgress)
    }

    @Test
    fun fittingTextKeepsEveryWordAndItsSizeFromDrawToDraw() {
        launch()
        val text = FittingTextView(main).apply { layout(0, 0, 400, 200) }
        // Drops any invalidation from layout, so only the one from setText is checked.
        shadowOf(text).clearWasInvalidated()
        // A last word that ends in a colon is kept, and a laid-out view shows its new text.
        text.setText("Date:")
        assertTrue(shadowOf(text).wasInvalidated())
        val drawn = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).also { text.draw(Canvas(it)) }
        assertFalse(drawn.sameAs(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)))
        text.setText("Date: 1503")
        // Taken right after setText, so later draws must not change it.
        val size = text.textPaint.textSize
        repeat(2) { text.draw(Canvas(drawn)) }
        assertEquals(size, text.textPaint.textSize)
    }

    @Test
    fun availablePaintingsFollowGenresAndCenturies() {
        launch()
        assertFalse(QuizView.checkAvailable(main))
        assertEquals(33, QuizView.usedIndexes.size)
        // A zan of 1 leaves only the four portraits below.
        prefs.edit().putInt("zan", 1).commit()
        assertTrue(QuizView.checkAvailable(main))
        val portraits = listOf("Mona Lisa", "Arnolfini Portrait", "The Polish Rider", "Girl with a Pearl Earring")
        assertEquals(portraits.map { paintings.getValue(it) }.toSet(), QuizView.usedIndexes.toSet())
        // 4095 sets the twelve low bits of zan, and per packs upper 15 with span 2, which puts the
        // lower end at 13.
        prefs.edit().putInt("zan", 4095).putInt("per", packIndexPair(15, 2)).commit()
        QuizView.checkAvailable(main)
        val early = listOf("Lamentation (The Mourning of Christ)", "The Birth of Venus", "Arnolfini Portrait")
        assertEquals(early.map { paintings.getValue(it) }.toSet(), QuizView.usedIndexes.toSet())
    }

    private fun cell(height: Int) = View(main).apply { minimumHeight = height }

    @Test
    fun columnLayoutGivesEveryCellTheTallestHeight() {
        launch()
        val layout = ColumnLayout(main)
        listOf(50, 80, 30).forEach { layout.addView(cell(it)) }
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // Portrait gives one column more than columns: two columns, so two rows of 80.
        assertEquals(160, layout.measuredHeight)
        // 300 px over two columns gives every cell 150.
        assertEquals(listOf(150, 150, 150), (0 until 3).map { layout.getChildAt(it).measuredWidth })
        assertEquals(listOf(80, 80, 80), (0 until 3).map { layout.getChildAt(it).measuredHeight })
    }

    @Test
    fun gridLayoutWidensTheFirstColumnAndSharesTheRest() {
        launch()
        val grid = GridLayout(main, 3)
        repeat(6) { grid.addView(cell(0)) }
        grid.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // 494 px without the gaps: the first column takes 3/5, the other two share the rest.
        assertEquals(listOf(296, 99, 99), (0 until 3).map { grid.getChildAt(it).measuredWidth })
        val row = grid.getChildAt(1).measuredHeight
        // Six cells in three columns make two rows, plus 3 px.
        assertEquals(2 * row + 3, grid.measuredHeight)
        // Even under AT_MOST the grid takes all 500 px.
        assertEquals(500, grid.measuredWidth)
    }
}
