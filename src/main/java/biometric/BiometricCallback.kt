package biometric

import androidx.biometric.BiometricPrompt

/** The client callback androidx.biometric falls back to when the app gave none: it ignores every event. */
open class BiometricCallback : BiometricPrompt.AuthenticationCallback()
