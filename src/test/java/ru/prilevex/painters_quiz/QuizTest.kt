/*
 * Plays the painters quiz end to end: answering, skipping and digit keys, the timer, the hint
 * texts, the wiki article, picture zoom by keys and pinch, the first picture's zoom hint, and the
 * disk cache and download of pictures. Tests choose which paintings come first with askFirst and
 * read colours by drawing views into bitmaps. cached and store build the same cache file name from
 * a painting's file number, so a test can find a downloaded picture or plant one before launch.
 */
package ru.prilevex.painters_quiz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import quiz.ui.BitmapLoader
import quiz.ui.toHex4
import quiz.ui.toRadixString

class QuizTest : AppTest() {
    /**
     * results holds one pair per question whose first value says whether it was right; filled
     * counts the questions done.
     */
    private val lives get() = quiz.all<QuizView.LivesView>().single()

    private fun next() {
        tap(skip)
        runUntil { quiz.getState() == 0 }
    }

    /** The red and green of an answer button, read from its right edge. */
    private fun markOf(button: View): Int {
        // Drawing the button into an ARGB bitmap lets the test read the colour it paints, 4 px in
        // from the right edge at mid height.
        val bitmap = Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888)
        button.draw(Canvas(bitmap))
        return bitmap.getPixel(button.width - 4, button.height / 2)
    }

    @Test
    fun answersAreMarkedCountedAndSkippedAndTheLastQuestionOpensTheResults() {
        launch("vop" to 10)
        startQuiz()
        // The first question has its picture and four different answers, one of them right.
        assertNotNull(quiz.pictureView.findPictureImage().drawable)
        assertEquals(4, options().map { it.text }.distinct().size)
        assertTrue(options().any { it.text == rightAnswer() })
        val right = options().first { it.text == rightAnswer() }
        answer(true)
        // A second of looper time passes before the mark is read.
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(Color.green(markOf(right)) > Color.red(markOf(right)))
        // The right answer is also set in bold.
        assertEquals(Typeface.BOLD, right.fitting.textPaint.typeface.style)
        next()
        val wrong = options().first { it.text != rightAnswer() }
        answer(false)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(Color.red(markOf(wrong)) > Color.green(markOf(wrong)))
        next()
        // Skipping without a choice checks the question as not right.
        tap(skip)
        runUntil { quiz.getState() == 2 }
        // Questions 1 to 3 went right, wrong and skipped, so three lives are filled.
        assertEquals(listOf(true, false, false), lives.results.take(3).map { it.first })
        assertEquals(3, lives.filled)
        next()
        // Digit keys choose an answer, key 1 the first button.
        val key = KeyEvent.KEYCODE_1 + options().indexOfFirst { it.text == rightAnswer() }
        quiz.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        quiz.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        runUntil { quiz.getState() == 1 }
        tap(skip)
        runUntil { quiz.getState() == 2 }
        next()
        // With an exact height, the bottom panel gives what is left over to the choices and no more.
        val panel = quiz.all<QuizView.BottomPanel>().single()
        panel.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        // The panel takes the full exact height it is given.
        assertEquals(2000, panel.measuredHeight)
        // Six questions remain; five right here, plus questions 1 and 4, make 7 of 10.
        playQuiz(right = 5)
        val result = dialog()
        assertEquals("7 of 10 right (70%)\n${label("res3")}", result.titleText)
        result.press("podr")
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        // The results panel has one icon for each of the ten questions.
        assertEquals(10, screen!!.all<BoolIconRow>().sumOf { it.valueView.childCount })
    }

    @Test
    fun quickRightAnswerEarnsABonusAndATimeOutClosesTheAnswer() {
        // Frames run only as the clock reaches them, so the countdown takes its time as on a device.
        ShadowChoreographer.setPaused(true)
        launch("vop" to 10, "vr" to true)
        startQuiz()
        answer(true)
        // A right answer before the time runs out leaves time on the clock.
        assertTrue(quiz.timeLeft > 0)
        next()
        // Four seconds with no answer run the timer out, and the question closes as not right.
        looper.idleFor(Duration.ofSeconds(4))
        runUntil { quiz.getState() == 2 }
        assertEquals(listOf(true, false), lives.results.take(2).map { it.first })
    }

    @Test
    fun hintsShowTheTitleDateInfoAndNote() {
        launch("vop" to 10)
        askFirst(paintings.getValue("The Polish Rider"), paintings.getValue("Mona Lisa"), paintings.getValue("The Scream"))
        startQuiz()
        // Each painting shows its title, date and info text while it is asked; only The Polish
        // Rider shows the note knob.
        for ((title, date, info) in listOf(
            Triple("The Polish Rider", "about 1655", "Oil on canvas"),
            Triple("Mona Lisa", "1503–1517", "Oil on panel"),
            Triple("The Scream", "1893 or 1910", "Print on paper"))) {
            val texts = quiz.all<TextView>().map { it.text.toString() }
            assertTrue(texts.containsAll(listOf(title, date, info)))
            assertEquals(title == "The Polish Rider", quiz.pictureView.noteBar.knob.visibility == View.VISIBLE)
            answer(true)
            next()
        }
    }

    @Test
    fun wikiButtonOpensTheArticleAndBackLeavesIt() {
        launch("vop" to 10)
        askFirst(paintings.getValue("Mona Lisa"))
        startQuiz()
        // The article lookup runs on IO, so the test waits for wikiItem before answering.
        runUntil { quiz.wikiItem != null }
        answer(true)
        // After a checked answer, the wiki bar's knob opens the article in a WebView screen.
        tap(quiz.pictureView.wikiBar!!.knob)
        runUntil { screen is WebView && !main.isLoading }
        assertEquals("https://en.wikipedia.org/wiki/Mona_Lisa", shadowOf(screen as WebView).lastLoadedUrl)
        back()
        // Back from the article returns to the same quiz.
        runUntil { screen is QuizView && !main.isLoading }
    }

    @Test
    fun withoutHintsTheAnswerDialogOffersTheArticle() {
        // With nz false, a wrong answer opens a dialog that names the painter and the title.
        launch("vop" to 10, "nz" to false)
        askFirst(paintings.getValue("The Starry Night"))
        startQuiz()
        runUntil { quiz.wikiItem != null }
        answer(false)
        val shown = dialog()
        assertEquals(label("oshibka"), shown.messageText)
        assertEquals("It is Vincent van Gogh: «The Starry Night»", shown.titleText)
        // wika on that dialog opens the article.
        shown.press("wika")
        runUntil { screen is WebView && !main.isLoading }
        assertEquals("https://en.wikipedia.org/wiki/The_Starry_Night", shadowOf(screen as WebView).lastLoadedUrl)
    }

    @Test
    @Config(qualifiers = "ru-w360dp-h640dp-port-xhdpi")
    fun articlesFallBackToEnglishWhereTheLanguageHasNone() {
        launch("vop" to 10)
        askFirst(paintings.getValue("Mona Lisa"), paintings.getValue("Arnolfini Portrait"), paintings.getValue("Nighthawks"))
        startQuiz()
        // With a Russian locale, wikiItem is the Russian article where one exists and the English
        // one otherwise, each with its language code.
        for (article in listOf("Мона Лиза" to "ru", "Arnolfini Portrait" to "en", "Nighthawks (Edward Hopper)" to "en")) {
            runUntil { quiz.wikiItem != null }
            assertEquals(article, quiz.wikiItem)
            answer(true)
            next()
        }
    }

    @Test
    fun tapOnThePictureZoomsKeysPanAndZoomAndTapOrBackLeave() {
        launch("vop" to 10, "ur" to false)
        startQuiz()
        val zoom = main.mainView.zoom
        tap(quiz.pictureView)
        runUntil { zoom.zoomed }
        val before = FloatArray(9).also { zoom.imageMatrix.getValues(it) }
        // DPAD_RIGHT pans the image left, and PLUS scales it by 1.1.
        zoom.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        zoom.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
        val after = FloatArray(9).also { zoom.imageMatrix.getValues(it) }
        assertEquals(before[Matrix.MSCALE_X] * 1.1f, after[Matrix.MSCALE_X], 0.001f)
        assertTrue(after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X])
        // Two fingers side by side that spread from 500 to 600 px apart zoom in by 1.2.
        pinch(zoom, 400f, 500f, 600f)
        val pinched = FloatArray(9).also { zoom.imageMatrix.getValues(it) }
        assertEquals(after[Matrix.MSCALE_X] * 1.2f, pinched[Matrix.MSCALE_X], 0.001f)
        tap(zoom)
        // A tap on the zoomed view leaves the zoom, and the view is hidden once the exit has run.
        runUntil { !zoom.zoomed && zoom.visibility == View.INVISIBLE }
        tap(quiz.pictureView)
        runUntil { zoom.zoomed }
        // Back also leaves the zoom and keeps the quiz on screen.
        back()
        runUntil { !zoom.zoomed && screen is QuizView }
    }

    /** Two fingers on a level line, moved apart through these spans. */
    private fun pinch(view: View, vararg spans: Float) {
        val t = SystemClock.uptimeMillis()
        val fingers = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // The fingers sit at 360 - span/2 and 360 + span/2 on y = 640, so span is their distance
        // apart: 400 puts them at 160 and 560.
        fun event(action: Int, span: Float, count: Int = 2) = MotionEvent.obtain(t, t, action, count, fingers,
            Array(count) { MotionEvent.PointerCoords().apply { x = 360f + span * (it - 0.5f); y = 640f; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        // The first finger goes down alone and the second joins at pointer index 1. The moves
        // spread them, and they lift in reverse order.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, spans[0], 1))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0]))
        for (span in spans.drop(1)) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, span))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans.last()))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, spans.last(), 1))
        looper.idle()
    }

    /** Opens a quiz as on a first launch, so its first picture runs the zoom hint, and waits for the hint. */
    private fun startZoomHint(): QuizLayout.ZoomView {
        // Frames run only as the clock reaches them, so the hint's steps take their time.
        ShadowChoreographer.setPaused(true)
        // launch without ur gives the first-launch state in which the hint runs.
        launch("vop" to 10)
        startQuiz()
        val zoom = main.mainView.zoom
        runUntil { zoom.visibility == View.VISIBLE }
        return zoom
    }

    @Test
    fun zoomHintRunsOnceOnTheFirstPicture() {
        val zoom = startZoomHint()
        // ur is stored false once the hint has started, so later launches skip it.
        assertFalse(prefs.getBoolean("ur", true))
        // The hint taps the picture, leaves the zoom and shows the swipes, in steps of about a second.
        repeat(200) { looper.idleFor(Duration.ofMillis(100)) }
        // 200 steps of 100 ms give the hint 20 s, after which the zoom is hidden.
        assertEquals(View.INVISIBLE, zoom.visibility)
        answer(true)
        next()
        // The next picture does not start the hint again.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(View.INVISIBLE, zoom.visibility)
    }

    @Test
    fun backDuringTheZoomHintLeavesForAWorkingMenu() {
        val zoom = startZoomHint()
        back()
        runUntil { menuShown() }
        // The hint stops at the end of its current step, and its zoom is left.
        repeat(40) { looper.idleFor(Duration.ofMillis(100)) }
        assertEquals(View.INVISIBLE, zoom.visibility)
        assertFalse(zoom.zoomed)
        // A new quiz still starts after the interrupted hint.
        startQuiz()
    }

    @Test
    fun nextPictureIsFetchedAheadWhenChosen() {
        // With kes 1, usedIndexes[1] is the painting asked second, whose picture should arrive
        // early.
        launch("vop" to 10, "kes" to 1)
        val next = QuizView.usedIndexes[1]
        startQuiz()
        // The second painting's file fills while the first question still waits in state 0.
        runUntil { (cached(next)?.length() ?: 0) > 0 }
        assertEquals(0, quiz.getState())
    }

    private fun cached(painting: Int) = main.cacheDir.listFiles()!!.singleOrNull {
        // Matches the four-character prefix that store writes for the same painting, so the two
        // helpers must keep this formula alike.
        it.name.take(4) == toHex4(((Painting.all[painting].file - 23) shl 1) xor 0x7b)
    }

    @Test
    fun pictureIsCachedOnDiskAndReadFromThereTheSecondTime() {
        launch("vop" to 10)
        val painting = QuizView.usedIndexes[0]
        startQuiz()
        val file = cached(painting)!!
        assertTrue(file.length() > 0)
        // Setting the time to 0 marks the file; if the second quiz rewrote the file, the time
        // would change.
        file.setLastModified(0)
        launch("vop" to 10)
        askFirst(painting)
        startQuiz()
        // The time is still 0, so the picture was read from the cache and not downloaded again.
        assertEquals(0L, cached(painting)!!.lastModified())
        assertNotNull(quiz.pictureView.findPictureImage().drawable)
        // Reading a picture closes its file.
        val open = File("/proc/self/fd").list()!!.size
        repeat(50) { BitmapLoader(main).decodeFile(file) }
        assertTrue(File("/proc/self/fd").list()!!.size < open + 25)
    }

    @Test
    fun aFailedHandshakeLeavesPicturesOnHttps() {
        launch()
        // A server that answers in plain text where TLS is expected.
        val plain = ServerSocket(0)
        thread {
            // Reads the request, answers with a plain 400, closes its output, and reads until the
            // client closes.
            plain.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray()); it.shutdownOutput(); it.getInputStream().readBytes() }
            plain.close()
        }
        val loader = BitmapLoader(main)
        val file = File.createTempFile("picture", null, main.cacheDir)
        assertNull(loader.download(file, "127.0.0.1:${plain.localPort}", "x"))
        assertEquals(5, loader.errorCode)
        // The picture name is built the same way store names the source files.
        val picture = toRadixString(((Painting.all[0].file - 23) shl 1) shl 2, 9)
        // The same loader object still returns a picture from its next download.
        assertNotNull(loader.download(file, "ipfs.sweb.ru/ipfs/QmYKUZUSPM1HTzeRzUTy8fZLe3rp6GfnVv4NRqHUZG4Zsj/SITRA", picture))
    }

    /** Puts the pictures of these paintings in the disk cache, as an earlier download did. */
    private fun store(paintings: IntRange) = paintings.forEach {
        // d is the painting's file number less 23, doubled. The source name uses d shl 2 and the
        // cache name uses d xor 0x7b, which is the name cached looks for.
        val d = (Painting.all[it].file - 23) shl 1
        // The copy is made before launch so the quiz finds the picture as if it had been
        // downloaded; copyTo throws if the target already exists.
        File("stubs/server/pictures/${toRadixString(d shl 2, 9)}.png").copyTo(File(app.cacheDir, toHex4(d xor 0x7b) + "0.tmp"))
    }

    @Test
    fun storedPicturesOnlyKeepsThePaintingsWhosePicturesAreStored() {
        store(5 until 15)
        launch("vop" to 10, "kes" to 2)
        // With kes 2, only paintings 5 to 14, whose pictures are stored, remain to be asked.
        assertEquals((5 until 15).toSet(), QuizView.usedIndexes.toSet())
    }

    @Test
    fun storedPicturesOnlyRefusesTooFew() {
        store(5 until 10)
        // launch must not wait for the menu, because the test waits for the dialog instead.
        launch("vop" to 10, "kes" to 2, waitForMenu = false)
        // Five stored pictures are too few for ten questions, and the malo2 message is shown.
        assertEquals(label("malo2"), dialog().messageText)
    }
}
