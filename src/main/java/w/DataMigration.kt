package w

/**
 * One change to stored data: migrate applies it when shouldMigrate says so, and cleanUp runs
 * once the changed data is stored.
 */
interface DataMigration<T> {
    suspend fun shouldMigrate(currentData: T): Boolean

    suspend fun migrate(currentData: T): T

    suspend fun cleanUp()
}
