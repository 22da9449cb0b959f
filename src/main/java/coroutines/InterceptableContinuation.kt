/*
 * Abstract continuation with a cache slot for its intercepted form, which holds the continuation
 * itself when its context has no dispatcher.
 */
package coroutines

import kotlin.coroutines.Continuation

/**
 * A continuation that keeps its intercepted form once AppHelpers.intercepted has made it.
 */
abstract class InterceptableContinuation : Continuation<Any?> {
    var intercepted: Continuation<*>? = null
}
