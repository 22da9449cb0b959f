package w

/**
 * The store's update entry, handed in by its caller: a replaces the stored data with what
 * transform makes of it.
 */
interface k_2<T> {
    suspend fun a(transform: suspend (T) -> T): T
}
