package app.random

import java.io.Serializable

internal class Randomness(
	private var x: Int,
	private var y: Int,
	private var z: Int,
	private var w: Int,
	private var v: Int,
	private var addend: Int
) : Random(), Serializable {
	/**
	 * x and v are bitwise complements, so x or v is never zero and the init check holds for any
	 * seeds.
	 */
	constructor(seed1: Int, seed2: Int) : this(
		seed1,
		seed2,
		0,
		0,
		seed1.inv(),
		seed1.shl(10) xor seed2.ushr(4)
	)

	// The state must not be all zeros; the first 64 outputs are discarded to mix the seeds.
	init {
		require(
			x or y or z or w or v != 0
		) { "Initial state must have at least one non-zero element." }

		repeat(64) {
			nextInt()
		}
	}

	override fun nextInt(): Int {
		val t = x
		var s = t xor t.ushr(2)
		x = y
		y = z
		z = w
		val u = v
		w = u
		s = s xor s.shl(1) xor u xor u.shl(4)
		v = s
		// The output is the shift state plus a counter that grows by 362437 per call and wraps on
		// overflow.
		addend += 362_437

		return s + addend
	}

	override fun nextBits(bitCount: Int): Int = takeUpperBits(nextInt(), bitCount)

	companion object
}
