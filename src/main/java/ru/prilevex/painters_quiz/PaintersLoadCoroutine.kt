package ru.prilevex.painters_quiz

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import quiz.ui.locale

/** Load picture, lookup runs in IO. */
internal suspend fun QuizView.loadPaintings() {
    // The lookup runs on the IO dispatcher, and only its result comes back to the calling context.
    val imgUrl = withContext(Dispatchers.IO) {
        lookupItem(painting.link, locale.language)
    }
    var imgUrlSet: Pair<String, String>? = null
    if (imgUrl != null) {
        if (getSost() == 2) {
            // The hint bar is a view, so hiding it is posted to the UI thread.
            activity.runOnUiThread {
                pictureView.wikiBar?.slideIn()?.start()
            }
        }
        imgUrlSet = imgUrl
    }
    wikiItem = imgUrlSet
}
