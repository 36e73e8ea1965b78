/*
 * Checks Random's range arithmetic on the shared default and on the seeded Randomness. The calls
 * in defaultGivesValuesInRange reach each branch of nextInt(from, until), and the seeded test
 * checks that equal seeds repeat a sequence and that different seeds give a different one.
 */
package app.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RandomTest {
    @Test
    fun defaultGivesValuesInRange() {
        repeat(1000) {
            // A span of 7 is not a power of two, so this call goes through the rejection loop;
            // nextInt(8) takes nextBits(3) instead.
            assertTrue(Random.nextInt(5, 12) in 5 until 12)
            assertTrue(Random.nextInt(8) in 0 until 8)
            assertTrue(Random.nextBits(3) in 0 until 8)
        }
        assertEquals(0, Random.nextBits(0))
        // A span wider than an Int is drawn from whole ints until one falls in range.
        assertTrue(Random.nextInt(-5, Int.MAX_VALUE) >= -5)
        // Int.MAX_VALUE - Int.MIN_VALUE wraps to -1, so this call also takes the loop over whole
        // ints; until stays exclusive.
        assertTrue(Random.nextInt(Int.MIN_VALUE, Int.MAX_VALUE) < Int.MAX_VALUE)
    }

    @Test(expected = IllegalArgumentException::class)
    fun emptyRangeIsRefused() {
        // from equal to until fails checkRangeBounds.
        Random.nextInt(3, 3)
    }

    @Test
    fun seededRandomnessRepeatsItsSequence() {
        val first = Randomness(42, 7).let { r -> List(20) { r.nextInt() } }
        assertEquals(first, Randomness(42, 7).let { r -> List(20) { r.nextInt() } })
        assertNotEquals(first, Randomness(42, 8).let { r -> List(20) { r.nextInt() } })
        val r = Randomness(1, 2)
        repeat(1000) {
            assertTrue(r.nextInt(-3, 4) in -3 until 4)
            assertTrue(r.nextInt(16) in 0 until 16)
            assertTrue(r.nextBits(5) in 0 until 32)
        }
        // Zero seeds still give a working generator, as x and v are complements.
        assertNotEquals(Randomness(0, 0).nextInt(), Randomness(0, 0).also { it.nextInt() }.nextInt())
    }
}
