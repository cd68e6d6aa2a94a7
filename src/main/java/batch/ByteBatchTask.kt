package batch

/** A batch handed to PresentCallScreenRequest.submit. */
interface ByteBatchTask
