/*
 * Function object that returns a shallow copy of a string array, so callers can change the result
 * without touching the input.
 */
package ru.prilevex.painters_quiz

object CopyStringArrayFunction : (Array<String>) -> Array<String> {
    private fun copy(it: Array<String>): Array<String> = it.copyOf()
    override operator fun invoke(array: Array<String>) = copy(array)
}
