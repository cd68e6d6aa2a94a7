package app.media

/**
 * Builds a step that runs every migration that wants to run on the starting data and collects
 * each applied migration's clean-up action in [cleanUps].
 */
fun <T> migrationRunner(
    migrations: List<Migration<T>>,
    cleanUps: ArrayList<suspend () -> Unit>
): suspend (T) -> T = { startingData ->
    var data = startingData
    for (migration in migrations) {
        if (migration.shouldMigrate(data)) {
            // The clean-up is recorded before migrate runs, so it stays queued even if migrate
            // throws.
            cleanUps.add { migration.cleanUp() }
            // Each migration receives the previous one's output.
            data = migration.migrate(data)
        }
    }
    data
}
