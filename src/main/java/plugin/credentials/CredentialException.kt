package plugin.credentials

/** An error the credentials plugin reports to Dart with a code, message and detail. */
class CredentialException(val code: String, override val message: String?, val detail: Any?) : RuntimeException()
