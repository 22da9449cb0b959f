/*
 * Continuation wrapper made by AppHelpers.intercepted. Resumption is posted to the dispatcher, so
 * the wrapped continuation runs on the dispatcher's thread, as the test checks.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Resumes the wrapped continuation on the dispatcher.
 */
class DispatchedContinuation<T>(
    private val dispatcher: CoroutineDispatcher,
    private val continuation: Continuation<T>,
) : Continuation<T> {
    override val context: CoroutineContext
        get() = continuation.context

    override fun resumeWith(result: Result<T>) {
        dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
    }
}
