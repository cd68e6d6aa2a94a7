package app.core2

import kotlinx.coroutines.DisposableHandle

/**
 * A handle whose dispose() detaches a DisposableJobNode from its job.
 */
interface CameraStateMessage : DisposableHandle
