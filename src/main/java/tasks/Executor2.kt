package tasks

import java.util.concurrent.Executor

/** The executor a queued BLE request runs its work on (handed to ThreadedTaskFactory by its provider). */
interface Executor2 : Executor
