/*
 * Drives the letters game, which opens from the pole menu button. type taps the enabled key of
 * each letter in turn. The tests cover the game's lock, how the keys fit their text, undo, the
 * checked answer row and the timer length.
 */
package ru.prilevex.painters_quiz

import android.graphics.drawable.ColorDrawable
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer

class LettersTest : AppTest() {
    /**
     * Throws when the current quiz is not the letters game.
     */
    private fun keys() = (quiz.choiceScroll as QuizView.LetterScroll).getButtons()

    private fun type(letters: String) = letters.forEach { letter ->
        runUntil { keys().any { it.isEnabled && it.text == letter.toString() } }
        tap(keys().first { it.isEnabled && it.text == letter.toString() })
    }

    @Test
    fun lettersGameIsLockedUntilTheLevelReachesItsPoints() {
        // With this stored rek420 value the game stays locked: a dialog is shown and the menu
        // stays on screen.
        launch("rek420" to "01/1/2026 10:00;20;5")
        tap(button("pole"))
        val locked = dialog()
        assertEquals(label("vnim"), locked.messageText)
        assertEquals("You need 30 points in a quiz to open it.", locked.titleText)
        assertTrue(screen is QuizPanel)
    }

    @Test
    fun lettersAreTypedUndoneAndChecked() {
        launch("rek420" to "01/1/2026 10:00;25;6", "vop" to 10)
        askFirst(paintings.getValue("Arnolfini Portrait"))
        startQuiz("pole")
        // letters holds the answer, its space included.
        assertEquals("VAN EYCK".toList(), (quiz.choiceScroll as QuizView.LetterScroll).letters)
        assertEquals(9, keys().count { it.isEnabled })
        // Two seconds of looper time pass before the key widths are measured.
        looper.idleFor(Duration.ofSeconds(2))
        // Each key's letter fits inside the text area of the width the keyboard gives it.
        for (key in keys().filter { it.isEnabled })
            assertTrue(key.paint.measureText(key.text.toString()) <= key.width - key.totalPaddingLeft - key.totalPaddingRight)
        // Undo after the first word steps back over the space to the word's last letter.
        type("VAN")
        tap(button("zab"))
        // After VAN and one undo, N is typed again, so the row ends as VAN EYCK.
        type("NEYCK")
        runUntil { quiz.getState() == 1 }
        tap(skip)
        runUntil { quiz.getState() == 2 }
        val cells = (quiz.choiceScroll as QuizView.LetterScroll).answerRow
        // The row holds the eight cells of VAN EYCK, the space included.
        assertEquals("VAN EYCK", (0 until 8).joinToString("") { cells.getChildAt(it).text })
        // The first cell takes the zel colour, and the first result counts as right.
        assertEquals(app.getColor(R.color.zel), (cells.getChildAt(0).background as ColorDrawable).color)
        assertTrue(quiz.all<QuizView.LivesView>().single().results[0].first)
        // Once checked, the answer has nothing left to undo.
        tap(button("zab"))
        assertEquals("VAN EYCK", (0 until 8).joinToString("") { cells.getChildAt(it).text })
    }

    @Test
    fun timerGivesTwoSecondsALetter() {
        // Frames run only as the clock reaches them, so the countdown takes its time as on a device.
        ShadowChoreographer.setPaused(true)
        // With vr on, the quiz has a timer view.
        launch("rek420" to "01/1/2026 10:00;25;6", "vop" to 10, "vr" to true)
        askFirst(paintings.getValue("Lamentation (The Mourning of Christ)"))
        startQuiz("pole")
        // GIOTTO has six letters, and at two seconds a letter the timer's max is 12.
        assertEquals(12, quiz.timerView!!.max)
        type("GIOTTO")
        runUntil { quiz.getState() == 1 }
    }
}
