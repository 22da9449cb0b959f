/*
 * Runs each migration on the output of the one before, skips those whose shouldMigrate is false,
 * and returns the last result.
 */
package migration

import androidx.datastore.core.DataMigration
import kotlin.coroutines.Continuation

/**
 * The transform that runs the migrations in order: each that applies changes the data and adds
 * its clean-up to cleanUps. completion is the caller's continuation slot; a suspend function
 * gets its own continuation on each call, so it is not kept.
 */
class MigrationTransform<T>(
    private val migrations: List<*>,
    private val cleanUps: MutableList<suspend () -> Unit>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (T) -> T {
    override suspend fun invoke(data: T): T {
        var current = data
        for (item in migrations) {
            // Every item must be a DataMigration, or the cast throws; the type argument is not
            // checked at run time.
            @Suppress("UNCHECKED_CAST")
            val migration = item as DataMigration<T>
            if (migration.shouldMigrate(current)) {
                // Queued before migrate runs, so a migration that throws still has its clean-up
                // queued.
                cleanUps.add { migration.cleanUp() }
                current = migration.migrate(current)
            }
        }
        return current
    }
}
