/*
 * Tests the menu around Main's launch: a first launch with a refused Play Games sign-in, later
 * launches, back navigation, rotation, the store links of the rate button and the banner, the
 * leaderboard, and what follows a finished quiz. Most tests begin with launch. The first test
 * builds the activity itself, so no preferences exist and sign-in is tried.
 */
package ru.prilevex.painters_quiz

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quiz.ui.AdBannerView3
import quiz.ui.GradientTitleView
import quiz.ui.ShimmerArcTextView

class MenuTest : AppTest() {
    @Test
    fun firstLaunchFailsSignInAndGoesToTheSurvey() {
        // No preferences are stored, so Main starts the sign-in activity, and the test answers it
        // as cancelled.
        controller = Robolectric.buildActivity(Main::class.java).setup()
        val signIn = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        val error = dialog()
        assertEquals(label("oshib"), error.titleText)
        assertEquals("Could not sign in to Play Games.", error.messageText)
        // The survey screen follows the error dialog and holds three option groups.
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        assertEquals(3, screen!!.all<OptionGroup>().size)
        error.press("not_ask")
        // not_ask stores gr as false, the same value launch stores for later launches.
        assertFalse(prefs.getBoolean("gr", true))
    }

    @Test
    fun laterLaunchOpensOnTheMenu() {
        launch()
        // titles[0] is the first title line of the menu header.
        assertEquals("PAINTERS", screen!!.all<GradientTitleView>().single().titles[0])
        for (name in listOf("ocn", "zvz", "nst", "test", "pole")) assertEquals(View.VISIBLE, button(name).visibility)
        // launch stored zap 1, and this launch raised it by one.
        assertEquals(2, prefs.getInt("zap", 0))
    }

    @Test
    fun backLeavesEveryScreenForTheMenu() {
        // ur false skips the first picture's zoom hint, as QuizTest shows.
        launch("ur" to false)
        for (name in listOf("nst", "zvz", "test")) {
            tap(button(name))
            // A screen counts as left the menu once it is not this package's QuizPanel and loading
            // has ended.
            runUntil { screen !is QuizPanel && !main.isLoading }
            back()
            runUntil { menuShown() }
        }
        back()
        // Back on the menu closes the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun turningTheDeviceRelaysOutTheMenuAndTheQuiz() {
        launch()
        turn("+land")
        assertEquals(LinearLayout.HORIZONTAL, (screen as QuizPanel).orientation)
        startQuiz()
        assertEquals(LinearLayout.HORIZONTAL, quiz.orientation)
        turn("+port")
        assertEquals(LinearLayout.VERTICAL, quiz.orientation)
    }

    private fun turn(qualifiers: String) {
        // The qualifiers change first so that resources resolve for the new orientation; then the
        // controller hands Main the new configuration.
        RuntimeEnvironment.setQualifiers(qualifiers)
        controller.configurationChange(app.resources.configuration)
        looper.idle()
    }

    @Test
    fun rateButtonAndBannerOpenTheStore() {
        launch()
        tap(button("ocn"))
        // The rate button opens the store page of the app's own package.
        assertEquals(Uri.parse("market://details?id=ru.prilevex.painters_quiz"), shadowOf(main).nextStartedActivity.data)
        tap(button("nst"))
        runUntil { screen is quiz.ui.QuizPanel && !main.isLoading }
        val banner = screen!!.all<AdBannerView3>().single()
        tap(banner)
        // The banner's id is the first 18 characters of the package name followed by the string of
        // its index: myapp1 for 0, myapp2 otherwise.
        val app = main.packageName.take(18) + label(if (banner.adIndex == 0) "myapp1" else "myapp2")
        assertEquals(Uri.parse("market://details?id=$app"), shadowOf(main).nextStartedActivity.data)
        // Where no store app answers, the store's web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$app"))
        shadowOf(main.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        tap(banner)
        assertEquals(web.data, shadowOf(main).nextStartedActivity.data)
        // A banner title whose name has no string is built all the same.
        ShimmerArcTextView(main, "nameless").measure(0, 0)
    }

    @Test
    fun signedInPlayerSeesTheLeaderboardAndSubmitsScores() {
        // A signed-in account with the games scopes, together with gr stored true, makes Main use
        // the leaderboard.
        GoogleSignIn.signedInAccount = GoogleSignInAccount("player@example.com", GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.scopeArray.toSet())
        launch("gr" to true, "vop" to 10)
        tap(button("ldr"))
        // The ldr button starts the leaderboard activity for the leaderboard named by the leader
        // string.
        assertEquals(label("leader"), shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("leaderboard"))
        startQuiz()
        playQuiz(right = 3)
        runUntil { Main.leaderboard!!.submittedScores.isNotEmpty() }
        // With three of ten answers right, exactly one score of 3 is submitted.
        assertEquals(listOf(label("leader") to 3L), Main.leaderboard!!.submittedScores)
    }

    @Test
    fun menuComesBackAfterEachQuizWithoutAnAd() {
        launch("vop" to 10)
        repeat(2) {
            startQuiz()
            // Two quizzes in a row check that each one brings the menu back.
            playQuiz(right = 0)
            dialog().press("ok")
            // No interstitial loads, so the menu waits for each ad's own time-out before it shows its buttons.
            assertFalse(menuShown())
            runUntil { menuShown() }
        }
    }

    @Test
    fun menuComesBackAfterTheReviewFlow() {
        ReviewManagerFactory.reviewAvailable = true
        // With reviewAvailable on, finishing the quiz goes through the review flow before the menu
        // returns.
        launch("vop" to 10, "zap" to 8)
        startQuiz()
        playQuiz(right = 0)
        dialog().press("ok")
        runUntil { menuShown() }
        // After one launch and one quiz from a stored zap of 8, playCount reads 10.
        assertEquals(10, main.playCount)
    }
}
