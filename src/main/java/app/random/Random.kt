/*
 * Draws uniform random ints over a range from two primitive draws, nextBits and nextInt, that each
 * subclass supplies. nextInt(until) is nextInt(0, until). The companion Default forwards all four
 * calls to one shared ThreadLocalRandomSource, so calls such as Random.nextInt(5, 12) need no
 * instance.
 */
package app.random

import java.io.Serializable

abstract class Random {
	companion object Default : Random(), Serializable {
		private val defaultRandom: Random = ThreadLocalRandomSource()

		override fun nextBits(bitCount: Int): Int = defaultRandom.nextBits(bitCount)
		override fun nextInt(): Int = defaultRandom.nextInt()
		override fun nextInt(until: Int): Int = defaultRandom.nextInt(until)
		override fun nextInt(from: Int, until: Int): Int = defaultRandom.nextInt(from, until)
	}

	abstract fun nextBits(bitCount: Int): Int

	abstract fun nextInt(): Int

	open fun nextInt(until: Int): Int = nextInt(0, until)

	open fun nextInt(from: Int, until: Int): Int {
		checkRangeBounds(from, until)

		val n = until - from

		// A negative n means the span overflowed Int; Int.MIN_VALUE is still a power of two
		// (2^31).
		return if (n > 0 || n == Int.MIN_VALUE) {
			// The power-of-two test works like this: n = 8 gives 8 and -8 = 8, so nextBits(3)
			// yields 0..7 directly. n = 7 gives 7 and -7 = 1, so it falls to the rejection loop,
			// and nextInt(5, 12) then returns bits % 7 + 5.
			when {
				(n and -n) == n -> nextBits(n.countTrailingZeroBits())
				else -> {
					var bits: Int

					// Rejection sampling drops draws from the incomplete top block, where the sum
					// overflows negative, so every remainder is equally likely.
					do {
						bits = nextInt() ushr 1
						val value = bits.rem(n)
					} while (bits - value + (n - 1) < 0)

					bits.rem(n)
				}
			} + from
		} else {
			// The span is too wide for an Int, so full ints are drawn until one falls in range.
			var rn: Int

			do {
				rn = nextInt()
			} while (rn !in from..<until)

			rn
		}
	}
}
