/*
 * Adapts a java.util.Random to the Random class and holds the helpers that class uses. nextBits
 * keeps the top bits of one nextInt draw, and checkRangeBounds refuses an empty range with
 * IllegalArgumentException.
 */
package app.random

/**
 * A Random that draws from a java.util.Random supplied by the subclass.
 */
internal abstract class RandomSource : Random() {
	abstract val random: java.util.Random

	/**
	 * For bitCount 3, ushr 29 leaves the top three bits (0..7). For bitCount 0, the shift of 32
	 * wraps to no shift, and the mask (-0 shr 31 = 0) clears the result to 0.
	 */
	override fun nextBits(bitCount: Int): Int = takeUpperBits(random.nextInt(), bitCount)

	override fun nextInt(): Int = random.nextInt()
}

/**
 * The top bitCount bits of value as a non-negative number; 0 bits give 0.
 */
internal fun takeUpperBits(value: Int, bitCount: Int): Int =
	value.ushr(32 - bitCount) and (-bitCount).shr(31)

internal fun checkRangeBounds(from: Int, until: Int) =
	require(until > from) { "Random range is empty: [$from, $until)." }
