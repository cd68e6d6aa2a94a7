package credentials

/** Thrown when a credential exception has no counterpart to rebuild it as. */
class UnsupportedCredentialException : Exception()
