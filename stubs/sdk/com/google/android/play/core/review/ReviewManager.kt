// Stand-in for Play in-app review (com.google.android.play.core.review), which no registry
// serves. The review request fails unless a test's own call sets reviewAvailable.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> =
        if (ReviewManagerFactory.reviewAvailable) Task.succeeded(ReviewInfo())
        else Task.failed(IllegalStateException("Play Store is not installed"))

    /**
     * Succeeds at once without showing any review screen.
     */
    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void?> = Task.succeeded(null)
}

object ReviewManagerFactory {
    @JvmStatic
    var reviewAvailable = false

    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
