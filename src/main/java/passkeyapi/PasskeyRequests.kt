package passkeyapi

/** Marks the passkeys plugin's request handler (the host side of its channel API). */
interface PasskeyRequests
