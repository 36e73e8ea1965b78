/*
 * One JUnit test on AppTest: it assigns the shared controller, answers the activity Main started
 * for a result, walks the first-launch screens, then renders the decor view into a PNG.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.prilevex.painters_quiz.AppTest
import ru.prilevex.painters_quiz.Main

/**
 * The start command (README): launches Main under Robolectric, its host here, with the stand-in
 * server running, goes through the first launch as a player without a Google account would (the
 * sign-in fails, its dialog is closed, back leaves the survey), and writes a PNG of the window
 * showing the menu to the path it prints.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        controller = Robolectric.buildActivity(Main::class.java).setup()
        // Takes the activity Main started for a result during setup and hands RESULT_CANCELED with
        // no data back to Main; this step depends on Main having started one.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val signInError = dialog()
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        signInError.press("ok")
        back()
        runUntil { menuShown() }
        val view = main.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        // PNG is lossless, so compress ignores the quality of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window of Main written to $file")
    }
}
