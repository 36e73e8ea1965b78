/*
 * Function object that appends each string it receives to the given StringBuffer.
 */
package ru.prilevex.painters_quiz

internal class AppendToBufferLambda(private val buffer: StringBuffer) : (String) -> Unit {

    override fun invoke(it: String) {

        buffer.append(it)

    }
}
