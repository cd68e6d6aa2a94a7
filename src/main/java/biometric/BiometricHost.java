package biometric;

/**
 * Stand-in: the state of androidx.biometric's BiometricFragment that its posted failure and success
 * tasks read (the view model is package-private in the library): the client's callback.
 */
public class BiometricHost {
    public final ViewModel viewModel = new ViewModel();

    /** The view model under the name the posted success task uses. */
    public ViewModel getHolder() {
        return viewModel;
    }

    public static class ViewModel {
        public BiometricCallback clientCallback;

        /** The client callback under the name the posted success task uses. */
        public BiometricCallback getCallback() {
            return clientCallback;
        }

        public void setCallback(BiometricCallback callback) {
            clientCallback = callback;
        }
    }
}
