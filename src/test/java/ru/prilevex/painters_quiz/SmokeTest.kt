package ru.prilevex.painters_quiz

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        standin.StandInServer.ensureRunning()
        val controller = Robolectric.buildActivity(Main::class.java).setup()
        val main = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("CURRVIEW " + main.mainView.currView)
        println("STARTED " + shadowOf(main).nextStartedActivityForResult?.intent)
    }
}
