// Stand-in for Play Games (com.google.android.gms.games), which no registry serves. The
// leaderboard client keeps the scores submitted to it and answers with a plain Intent.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task

class LeaderboardsClient internal constructor(val account: GoogleSignInAccount) {
    val submittedScores = ArrayList<Pair<String, Long>>()

    /**
     * Nothing reaches Play Games here, while the real client sends the score there.
     */
    fun submitScore(leaderboardId: String, score: Long) {
        submittedScores.add(leaderboardId to score)
    }

    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        Task.succeeded(Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard", leaderboardId))
}

object Games {
    @JvmStatic
    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient(account)
}
