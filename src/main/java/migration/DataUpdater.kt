/*
 * The test's Store implements it by keeping the transform's result as its data.
 */
package migration

/**
 * The store's update entry, handed in by its caller: updateData replaces the stored data with what
 * transform makes of it.
 */
interface DataUpdater<T> {
    suspend fun updateData(transform: suspend (T) -> T): T
}
