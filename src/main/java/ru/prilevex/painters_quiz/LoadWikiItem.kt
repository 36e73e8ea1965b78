/*
 * Fetches the wiki article for the current painting off the main thread and stores it in wikiItem,
 * where OpenWikiAction reads it. The tests show the item as a pair of article title and language
 * code.
 */
package ru.prilevex.painters_quiz

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import quiz.ui.locale

/** Looks up the painting's wiki page; the lookup runs in IO. */
internal suspend fun QuizView.loadWikiItem() {
    // The lookup runs on the IO dispatcher, and only its result comes back to the calling context.
    val item = withContext(Dispatchers.IO) {
        lookupItem(painting.link, locale.language)
    }
    if (item != null) {
        // Only in state 2 is the wiki bar brought in as soon as the item arrives; a null result
        // never touches the bar.
        if (getState() == 2) {
            // The hint bar is a view, so hiding it is posted to the UI thread.
            activity.runOnUiThread {
                pictureView.wikiBar?.slideIn()?.start()
            }
        }
    }
    // This is set even when null, so an earlier painting's item does not outlive a failed lookup.
    wikiItem = item
}
