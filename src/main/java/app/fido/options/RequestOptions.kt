package app.fido.options

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions

/** The options of a FIDO2 sign request (play-services-fido's PublicKeyCredentialRequestOptions). */
class RequestOptions(@JvmField val options: PublicKeyCredentialRequestOptions)
