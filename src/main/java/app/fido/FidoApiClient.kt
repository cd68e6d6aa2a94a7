package app.fido

import com.google.android.gms.fido.fido2.Fido2ApiClient

/** A FIDO2 API client (play-services-fido's Fido2ApiClient). */
class FidoApiClient(@JvmField val client: Fido2ApiClient)
