package ru.prilevex.painters_quiz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import quiz.ui.ChoiceDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
class ShotsTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private fun runUntil(done: () -> Boolean) {
        repeat(600) {
            looper.idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the app did not get there")
    }
    @After
    fun finish() = standin.BackgroundLoopers.forget()

    fun shot(v: View, name: String) {
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        File("target/shots").mkdirs()
        File("target/shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun screens() {
        standin.StandInServer.ensureRunning()
        RuntimeEnvironment.getApplication().getSharedPreferences("Main", 0).edit().putBoolean("gr", false).putInt("zap", 1)
            .putString("rek420", "01/1/2026 10:00;15;3").putBoolean("nz", true).commit()
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        runUntil { (main.mainView.currView as? QuizPanel)?.getChildAt(0)?.visibility == View.VISIBLE && !main.isLoading }
        for ((screen, name) in listOf(1 to "settings", 2 to "records", 3 to "survey", 5 to "quiz", 6 to "letters")) {
            main.loadAdAndScreen(screen)
            runUntil { main.mainView.currView !is QuizPanel && !main.isLoading && ((main.mainView.currView as? QuizView)?.getSost() ?: 0) == 0 }
            looper.idleFor(Duration.ofSeconds(2))
            shot(main.window.decorView, name)
        }
        main.loadAdAndScreen(1)
        runUntil { main.mainView.currView is quiz.ui.QuizPanel && !main.isLoading }
        val row = (main.mainView.currView as View).findViewWithTag<View>("reg") as SelectableRow
        row.handleTouch(row.znach, android.view.MotionEvent.ACTION_UP, 0)
        runUntil { ChoiceDialog.currentDialog?.isShowing == true }
        looper.idleFor(Duration.ofSeconds(1))
        shot(ChoiceDialog.currentDialog!!.window!!.decorView, "dialog")
    }
}
