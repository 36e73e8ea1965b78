/*
 * Keeps the two banner string ids in one array; MenuTest maps adIndex 0 to myapp1 and any other
 * index to myapp2.
 */
package quiz.ui

import ru.prilevex.painters_quiz.R

/**
 * The cross-promotion banners that AdBannerView3 shows, by their store id suffix.
 */
object ResourceUtils {
	private val stringIds = intArrayOf(R.string.myapp1, R.string.myapp2)

	fun getStringIds(): IntArray = stringIds
}
