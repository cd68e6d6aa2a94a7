package app.util.coroutines

/**
 * Common base of the small value records (the camera's image outputs). It declares no members.
 */
abstract class BaseRecord
