package runtime

/** Sends stored events to the backend. */
interface Uploader
