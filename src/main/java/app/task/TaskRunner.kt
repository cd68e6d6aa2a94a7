package app.task

import app.support.DataHolder

/**
 * A task whose outcome waits in [completion]: once sealed, completion's target is the result or
 * the failure, and waiters on it are woken.
 */
class TaskRunner(@JvmField val completion: DataHolder)
