/*
 * Holds the fixed list of settings row codes that the settings panel reads through getItemCodes;
 * the object's own comment gives the code format.
 */
package quiz.ui

/**
 * The rows of the settings panel. A two-letter key is a toggle; a longer one is a setting key
 * followed by the digit of its editor: 0 a range bar, 1 a single choice, 2 a multiple choice.
 */
object Catalog {
	private val itemCodes = arrayOf(
		"tem1", "kol0", "vop0", "per0", "reg2", "zan2", "kes1",
		"nz", "vr", "bi", "zv", "ur", "pv", "gr"
	)

	/**
	 * Returns the array itself, not a copy.
	 */
	fun getItemCodes(): Array<String> = itemCodes
}
