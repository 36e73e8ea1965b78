package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import quiz.ui.ChoiceDialog
import ru.prilevex.painters_quiz.Main
import ru.prilevex.painters_quiz.QuizPanel

/**
 * The start command (README): launches Main under Robolectric, its host here, with the stand-in
 * server running, goes through the first launch as a player without a Google account would (the
 * sign-in fails, its dialog is closed, back leaves the survey), and writes a PNG of the window
 * showing the menu to the path it prints.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
class StartApp {
    private val looper = shadowOf(Looper.getMainLooper())

    /** Runs the main looper, and lets the app's background work finish, until done() holds. */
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

    @Test
    fun start() {
        standin.StandInServer.ensureRunning()
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        runUntil { ChoiceDialog.currentDialog?.isShowing == true && main.mainView.currView is quiz.ui.QuizPanel }
        ChoiceDialog.currentDialog?.dismiss()
        main.onBackPressedDispatcher.onBackPressed()
        runUntil { (main.mainView.currView as? QuizPanel)?.getChildAt(0)?.visibility == View.VISIBLE && !main.isLoading }
        looper.idleFor(Duration.ofSeconds(1))
        val view = main.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window of Main written to $file")
    }
}
