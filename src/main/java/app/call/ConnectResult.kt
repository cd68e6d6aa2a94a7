package app.call

import androidx.credentials.exceptions.CreateCredentialException

/** A failed credential creation, as androidx.credentials reports it to the create callback. */
typealias ConnectResult = CreateCredentialException
