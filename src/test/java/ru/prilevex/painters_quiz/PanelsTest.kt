/*
 * Tests the panels built on quiz.ui.QuizPanel: settings, survey, results and records. editSetting
 * opens a setting's dialog from its row. The tests check what each choice stores in preferences,
 * what the panel shows, and what is posted to the stats log on leaving. Rows are found by their
 * tag, which is the setting key.
 */
package ru.prilevex.painters_quiz

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import quiz.ui.ChoiceDialog
import quiz.ui.ColumnLayout
import quiz.ui.GridLayout
import quiz.ui.QuizPanel as StartView
import quiz.ui.ThemeUtils

class PanelsTest : AppTest() {
    private fun openSettings() {
        tap(button("nst"))
        // The settings count as open once a quiz.ui.QuizPanel is shown and Main has finished
        // loading.
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
    }

    private fun row(key: String): SelectableRow = screen!!.findViewWithTag(key)

    /** Opens the settings and the dialog of the row of this setting. */
    private fun editSetting(key: String): ChoiceDialog {
        launch()
        openSettings()
        // Tapping a row's value view opens its editor dialog.
        tap(row(key).valueView)
        return dialog()
    }

    /**
     * Choice dialogs show their items in a ListView set as the custom view.
     */
    private fun ChoiceDialog.list(): ListView = customView as ListView

    @Test
    fun surveyStoresItsChoicesAndPostsThemOnLeaving() {
        // zap 0 opens on the survey, so launch must not wait for the menu.
        launch("zap" to 0, waitForMenu = false)
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        val groups = screen!!.all<OptionGroup>()
        // Groups without checkboxes are dropped, leaving ten region boxes and twelve genre boxes.
        assertEquals(listOf(10, 12), groups.map { it.all<CheckBox>().size }.filter { it > 0 })
        // All ten boxes start checked (1023); unchecking Italy clears bit 0, giving 1022.
        tap(groups[0].all<CheckBox>().first { it.text == "Italy" })
        val posts = statsPosts().size
        back()
        // The wait is on the line count, so only a new post ends it.
        runUntil { statsPosts().size > posts }
        assertEquals(1022, prefs.getInt("reg", 0))
        // Regions 1022 of 10 boxes, genres 4095 of 12, then the range 13..20 as 7 and 0 in 4 bits each.
        assertEquals("hudstat.php", statsPosts().last().substringBefore(' '))
        // Worked through: 1022 shl 12 or 4095 is 4190207. Shifting by 4 and or-ing 7 gives
        // 67043319, and the last shift by 4 gives 1072693104.
        assertEquals(((((1022 shl 12) or 4095) shl 4 or 7) shl 4).toLong(), JSONObject(statsPosts().last().substringAfter(' ')).getLong("res"))
    }

    @Test
    fun autoRotateToggleStoresItsValueAndFixesTheOrientation() {
        launch()
        openSettings()
        // The toggle starts on, so one tap turns it off and fixes portrait; a second tap turns it
        // back on and lets the sensor choose.
        tap(row("pv").valueView)
        assertFalse((row("pv") as ToggleItem).valueView.isChecked)
        assertFalse(prefs.getBoolean("pv", true))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        tap(row("pv").valueView)
        assertTrue(prefs.getBoolean("pv", false))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.requestedOrientation)
        // A touch that the list takes over is cancelled and leaves the setting alone.
        val t = SystemClock.uptimeMillis()
        row("pv").valueView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // ACTION_CANCEL in place of ACTION_UP leaves the toggle as it was.
        row("pv").valueView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        assertTrue(prefs.getBoolean("pv", false))
        // A row taken out and put back keeps working.
        val column = row("pv").parent as ViewGroup
        val index = column.indexOfChild(row("pv"))
        // removeView runs inside also, before addView puts the same row back at its old index.
        column.addView(row("pv").also { column.removeView(it) }, index)
        tap(row("pv").valueView)
        assertFalse(prefs.getBoolean("pv", true))
    }

    @Test
    fun panelOfAnotherOptionIsEmpty() {
        launch()
        // A panel built for option 0 has no rows, so after an exact 720x1280 measure its content
        // is only as high as its padding.
        val panel = StartView(0, main)
        panel.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY))
        val content = panel.all<ColumnLayout>().single()
        assertEquals(content.paddingTop + content.paddingBottom, content.measuredHeight)
    }

    @Test
    fun themeChoiceRebuildsThePanelInTheNewTheme() {
        val themes = editSetting("tem")
        val panel = screen
        // Choosing item 1 stores theme 1 and replaces the screen with a new panel.
        shadowOf(themes.list()).performItemClick(1)
        assertEquals(1, prefs.getInt("tem", 0))
        assertNotSame(panel, screen)
        assertEquals(1, ThemeUtils.getThemeMode(main))
        // The first theme colour now comes from R.color.w01.
        assertEquals(app.getColor(R.color.w01), ThemeUtils.getThemeColors()[0])
    }

    @Test
    fun regionsThatLeaveTooFewPaintingsAreRefused() {
        val regions = editSetting("reg")
        // Clicking items 0..8 unchecks nine of the ten regions, leaving one.
        for (i in 0 until 9) shadowOf(regions.list()).performItemClick(i)
        regions.press("ok")
        // The malo message refuses the choice, and reg keeps its value of 1023.
        assertEquals(label("malo"), dialog().messageText)
        assertEquals(1023, prefs.getInt("reg", 0))
    }

    @Test
    fun removingAllRegionsKeepsOneInTheDialogOfTheTheme() {
        val regions = editSetting("reg")
        // The default theme is dark, and so is the list: its text is light.
        val item = regions.list().adapter.getView(0, null, regions.list()) as TextView
        assertTrue(Color.luminance(item.currentTextColor) > 0.5f)
        // With half of the regions checked, Remove all keeps one of them checked.
        repeat(10) {
            // Each round unchecks items 0..4, presses ubr and expects exactly one checked item,
            // then presses vse before the next round.
            for (i in 0 until 5) shadowOf(regions.list()).performItemClick(i)
            regions.press("ubr")
            assertEquals(1, regions.list().checkedItemCount)
            regions.press("vse")
        }
    }

    @Test
    fun rangeDialogStoresTheNumberOfQuestionsAndLeavingPostsTheSettings() {
        val range = editSetting("vop")
        val bar = range.customView as RangeBar
        // The thumb stands at 20 of 10..30: it is taken there and let go one step to the right.
        val step = (bar.width - 2 * RangeBar.TRACK_INSET) / 20
        val t = android.os.SystemClock.uptimeMillis()
        // Actions 0 and 1 are ACTION_DOWN and ACTION_UP, and y is set to the thumb radius.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, RangeBar.TRACK_INSET + 10 * step, RangeBar.THUMB_RADIUS, 0))
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, RangeBar.TRACK_INSET + 11 * step, RangeBar.THUMB_RADIUS, 0))
        // The dialog title follows the value as the thumb moves.
        assertEquals("${label("vop")} 21", range.titleText)
        range.press("ok")
        assertEquals(21, prefs.getInt("vop", 0))
        assertTrue(row("vop").all<TextView>().any { it.text == "21" })
        val posts = statsPosts().size
        back()
        runUntil { statsPosts().size > posts }
        val fields = JSONObject(statsPosts().last().substringAfter(' ')).getString("res").split('\t')
        // The stats keys in order: kot zap ur zv pv nz vr zan reg per kol vop kes tem; -1 is unset.
        assertEquals(listOf("4095", "1023", "524308", "4", "21", "-1", "-1"), fields.drop(7))
        // Every post goes through one request queue, so leaving again starts no more threads.
        val threads = volleyThreads()
        runUntil { menuShown() }
        openSettings()
        back()
        runUntil { statsPosts().size > posts + 1 }
        // The second post, made after leaving the settings again, must reuse the same workers.
        assertEquals(threads, volleyThreads())
    }

    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher }

    @Test
    fun resultsPanelOfTwentyHoldsEveryRow() {
        launch()
        // Row one: a two-line name beside a one-line name, then a two-line name on the right.
        askFirst(*listOf("Morning in a Pine Forest", "Girl with a Pearl Earring", "The Night Watch",
            "The Garden of Eden with the Fall of Man").map(paintings::getValue).toIntArray())
        // launch without vop keeps twenty questions, which the icon count below expects.
        startQuiz()
        playQuiz(right = 10)
        // podr on the result dialog opens the results panel.
        dialog().press("podr")
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        val content = screen!!.all<ColumnLayout>().single()
        val rows = content.all<BoolIconRow>()
        // Each BoolIconRow holds icons in its valueView, one per question, 20 in all.
        assertEquals(20, rows.sumOf { it.valueView.childCount })
        assertTrue(rows.all { it.bottom <= content.height })
        // Children sharing a left edge form a column, and within each column every child ends
        // above the top of the next.
        content.children.groupBy { it.left }.values.forEach { column ->
            column.zipWithNext().forEach { (above, below) -> assertTrue(above.bottom <= below.top) }
        }
    }

    @Test
    fun recordsShowFinishedQuizzesOfBothGames() {
        // A record stored under a key built from Int.MAX_VALUE shows in the grid row that starts
        // with ∞.
        launch("vop" to 10, "rek${Int.MAX_VALUE}20" to "01/1/2026 10:00;12;3")
        startQuiz()
        playQuiz(right = 4)
        dialog().press("podr")
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        back()
        runUntil { menuShown() }
        tap(button("zvz"))
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        val cells = screen!!.all<GridLayout>().single().all<TextView>().map { it.text.toString() }
        // From the first cell 4: 4 right and 6 wrong of 10 questions give 40%.
        assertEquals(listOf("4", "4", "6", "0", "40%"), cells.drop(cells.indexOf("4") ).take(5))
        // 12 and 8 add up to 20, and 12 of 20 is 60%.
        assertEquals(listOf("∞", "12", "8", "3", "60%"), cells.drop(cells.indexOf("∞")).take(5))
    }
}
