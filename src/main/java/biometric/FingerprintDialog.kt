package biometric

import android.content.Context

/**
 * Stand-in: the state of androidx.biometric's FingerprintDialogFragment that its posted reset
 * reads (the view model is package-private in the library): its context and the dialog's state
 * and help message.
 */
class FingerprintDialog(@JvmField val context: Context?) {
    @JvmField
    val viewModel = ViewModel()

    class ViewModel {
        var state = 0
            private set
        var message: CharSequence? = null
            private set

        fun setDialogState(newState: Int) {
            state = newState
        }

        fun setHelpMessage(message: CharSequence?) {
            this.message = message
        }
    }
}
