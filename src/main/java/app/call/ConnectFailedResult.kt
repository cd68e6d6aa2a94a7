package app.call

import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialUnknownException

/** A failed credential creation of type 0 (interrupted, worth retrying) or any other (unknown). */
fun ConnectFailedResult(type: Int, message: CharSequence?): CreateCredentialException =
    if (type == 0) CreateCredentialInterruptedException(message) else CreateCredentialUnknownException(message)
