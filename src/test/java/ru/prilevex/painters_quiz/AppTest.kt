/*
 * Base class of the app's Robolectric tests. It starts Main through an ActivityController on a
 * 360x640 dp portrait screen, reads the current screen, and offers helpers that tap, wait and
 * answer as a player does. Each test has its static state reset by standIns, calls launch with the
 * preferences it needs, then moves with tap, back, startQuiz and playQuiz. It waits with runUntil,
 * which runs the main looper and also gives background threads real time. The painter and painting
 * tables let tests name a painting by title and know its expected answer.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import quiz.ui.ChoiceDialog
import quiz.ui.getResourceId

/**
 * Runs Main as Robolectric hosts it, with the stand-in server, and drives it as a player would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
abstract class AppTest {
    /**
     * Tasks posted to the main thread run only when the tests idle this shadow.
     */
    protected val looper = shadowOf(Looper.getMainLooper())
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("Main", Context.MODE_PRIVATE)
    protected lateinit var controller: ActivityController<Main>
    protected val main: Main get() = controller.get()
    /**
     * Main's mainView shows a different view on each screen, so this is read again on every use.
     */
    protected val screen: View? get() = main.mainView.currView
    /**
     * Throws ClassCastException when the current screen is not a quiz.
     */
    protected val quiz: QuizView get() = screen as QuizView

    @Before
    fun standIns() {
        // These values live on classes rather than on the activity. Each is reset before a test so
        // that one test's sign-in, review or leaderboard cannot reach the next.
        standin.StandInServer.ensureRunning()
        com.google.android.gms.auth.api.signin.GoogleSignIn.signedInAccount = null
        com.google.android.play.core.review.ReviewManagerFactory.reviewAvailable = false
        Main.leaderboard = null
    }

    @After
    fun forgetLoopers() {
        standin.BackgroundLoopers.forget()
        if (::controller.isInitialized) ChoiceDialog.currentDialog = null
    }

    /** Starts Main as on a later launch, with Play Games declined and these settings stored. */
    protected fun launch(vararg settings: Pair<String, Any>, waitForMenu: Boolean = true) {
        // The defaults are put first so that settings with the same key, put later in the same
        // editor, replace them. A zap of 1 opens as a later launch, and MenuTest sees it rise to
        // 2.
        val edit = prefs.edit().putInt("zap", 1).putBoolean("gr", false).putBoolean("och", false)
        // Booleans and Ints keep their types; any other value is stored as its string.
        for ((key, value) in settings) when (value) {
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            else -> edit.putString(key, value.toString())
        }
        // commit writes synchronously, so Main sees these values when setup creates it.
        edit.commit()
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Main::class.java).setup()
        // The menu counts only once it is visible and laid out, so later taps meet real sizes.
        if (waitForMenu) runUntil { menuShown() && screen!!.isLaidOut }
    }

    /** Runs the main looper, and gives the app's background work real time, until done holds. */
    protected fun runUntil(done: () -> Boolean) {
        // Up to 3000 rounds of 100 ms looper time: 300 s of app time and at least 30 s of real
        // sleep before the test fails. The check comes after each idle, so a change just posted is
        // seen.
        repeat(3000) {
            looper.idleFor(Duration.ofMillis(100))
            if (done()) return
            // The real sleep gives the app's own threads time for network and disk work that the
            // looper does not run.
            Thread.sleep(10)
        }
        throw AssertionError("the app did not get there")
    }

    /**
     * QuizPanel here is this package's menu panel. The settings, survey and results screens are
     * quiz.ui.QuizPanel and never count as the menu.
     */
    protected fun menuShown() = (screen as? QuizPanel)?.getChildAt(0)?.visibility == View.VISIBLE && !main.isLoading

    protected fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        // Down and up 50 ms apart at (1, 1), just inside the view's top-left corner, are read as
        // one tap. The idle then runs the click work they post.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        looper.idle()
    }

    /**
     * Matches come in depth-first order with the view itself first, so first() finds the earliest
     * match in layout order.
     */
    protected inline fun <reified T : View> View.all(): List<T> = descendants(this).filterIsInstance<T>()

    protected fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Resolves a string resource by name, so tests compare against the text of the current locale.
     */
    protected fun label(name: String): String = app.getString(getResourceId(name, "string"))

    /** The menu or panel button of this name. */
    protected fun button(name: String): PainterButton = screen!!.all<PainterButton>().first { it.contentDescription == label(name) }

    protected fun back() {
        // Going through the dispatcher lets the app's registered back callbacks handle the press.
        main.onBackPressedDispatcher.onBackPressed()
        looper.idle()
    }

    protected fun dialog(): ChoiceDialog {
        // The returned dialog may be one that was already on screen before this call.
        runUntil { ChoiceDialog.currentDialog?.isShowing == true }
        return ChoiceDialog.currentDialog!!
    }

    /** Closes the dialog with the button of this label. */
    protected fun ChoiceDialog.press(name: String) =
        tap(window!!.decorView.all<QuizButton>().first { it.text == label(name) })

    /** Opens a quiz from the menu and waits for its first question. */
    protected fun startQuiz(name: String = "test") {
        // The quiz counts as ready once its picture has a drawable and it is in state 0, waiting
        // for an answer.
        tap(button(name))
        runUntil { (screen as? QuizView)?.let { it.pictureView.findPictureImage().drawable != null && it.getState() == 0 } == true }
    }

    /**
     * The skip button is the QuizButton whose focus-up link points to the answer scroll. answer
     * and playQuiz use it to confirm, move on and finish.
     */
    protected val skip: QuizButton get() = quiz.all<QuizButton>().first { it.nextFocusUpId == quiz.choiceScroll.id }

    /** The answer of the current question as its button shows it. */
    protected fun rightAnswer(): String = quiz.painting.let {
        // A double answer joins two neighbouring painters: painter 4 with doubleAnswer gives
        // painters[4] + " and " + painters[5].
        painters[it.painter] + if (it.doubleAnswer) " and " + painters[it.painter + 1] else ""
    }

    /**
     * Only for option quizzes; in the letters game the cast fails.
     */
    protected fun options() = quiz.choiceScroll.getButtons().map { it as QuizView.OptionScroll.OptionButton }

    /** Chooses an answer button, right or wrong, and confirms it with the skip button. */
    protected fun answer(right: Boolean) {
        // For right = false this taps the first option that is not the answer. State 1 means an
        // option is chosen; state 2 or above means the answer is checked.
        tap(options().first { (it.text == rightAnswer()) == right })
        runUntil { quiz.getState() == 1 }
        tap(skip)
        runUntil { quiz.getState() >= 2 }
    }

    /**
     * Answers the remaining questions, the first ones right, presses Finish and waits, as a player
     * reads the result, until the menu has come in behind the result dialog.
     */
    protected fun playQuiz(right: Int) {
        // n counts answered questions, so with right = 3 the first three answers are right and the
        // rest wrong.
        var n = 0
        while (quiz.getState() != 4) {
            answer(n++ < right)
            // State 2 shows the checked answer; skip then leads to the next question (state 0) or
            // to the end (state 4).
            if (quiz.getState() == 2) {
                tap(skip)
                runUntil { quiz.getState() == 0 || quiz.getState() == 4 }
            }
        }
        // In state 4, skip ends the quiz, and the menu then comes back behind the result dialog.
        tap(skip)
        runUntil { screen is QuizPanel }
    }

    /** Puts these paintings (numbers of Painting.all) first in the order the next quiz asks. */
    protected fun askFirst(vararg paintings: Int) {
        // Inserting at 0 in reverse keeps the given order: askFirst(7, 3) inserts 3, then 7,
        // giving [7, 3, ...]. remove takes out the value, not an index, so no painting is listed
        // twice. This must run before startQuiz.
        for (p in paintings.reversed()) {
            QuizView.usedIndexes.remove(p)
            QuizView.usedIndexes.add(0, p)
        }
    }

    protected fun statsPosts(): List<String> =
        standin.StandInServer.STATS_LOG.toFile().takeIf { it.exists() }?.readLines() ?: emptyList()

    companion object {
        /** Painter names by answer number, from the data the arrays were encoded from. */
        val painters = File("tools/data/painters.tsv").readLines().filter { !it.startsWith("#") }.map { it.split('\t')[0] }

        /** Numbers of Painting.all by title. */
        val paintings = File("tools/data/paintings.tsv").readLines().filter { !it.startsWith("#") }
            .mapIndexed { i, line -> line.split('\t').last() to i }.toMap()
    }
}
