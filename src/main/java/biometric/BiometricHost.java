package biometric;

/**
 * Stand-in: the state of androidx.biometric's BiometricFragment that its posted failure task
 * reads (the view model is package-private in the library): the client's callback.
 */
public class BiometricHost {
    public final ViewModel viewModel = new ViewModel();

    public static class ViewModel {
        public BiometricCallback clientCallback;
    }
}
