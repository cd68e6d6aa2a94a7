package call

import batch.ByteBatchTask

/** Takes a batch handed over by a deferred dispatch. */
interface PresentCallScreenRequest {
    fun submit(task: ByteBatchTask)
}
