package r1

import kotlin.coroutines.Continuation

/**
 * A continuation that keeps its intercepted form in f once AppHelpers.intercepted has made it.
 */
abstract class b_2 : Continuation<Any?> {
    var f: Continuation<*>? = null
}
