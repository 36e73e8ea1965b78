package app.random

import java.util.Random

internal class ThreadLocalRandomSource : RandomSource() {
    /**
     * Each thread lazily gets its own Random, so no instance is shared between threads.
     */
    private val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override val random: Random
        get() = implStorage.get()
}
