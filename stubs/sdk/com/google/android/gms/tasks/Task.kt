// Stand-in for Play services' Task (com.google.android.gms.tasks), which no registry serves.
// A Task here is already complete: listeners added to it run at once with its outcome.
package com.google.android.gms.tasks

class Task<T> private constructor(private val value: T?, private val failure: Exception?) {
    val isSuccessful: Boolean get() = failure == null
    val result: T get() = if (failure == null) value as T else throw IllegalStateException(failure)

    /**
     * Real Tasks post these listeners to the main thread instead of calling them inside the add
     * call.
     */
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { if (isSuccessful) listener(result) }
    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply { failure?.let(listener) }
    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = apply { listener(this) }

    companion object {
        fun <T> succeeded(value: T): Task<T> = Task(value, null)
        fun <T> failed(reason: Exception): Task<T> = Task(null, reason)
    }
}
