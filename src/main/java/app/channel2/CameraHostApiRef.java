package app.channel2;

/**
 * CameraHostApiRef — CameraHostApi를 참조하는 인터페이스.
 * The camera host API calls that CameraMessageHandler passes on to its implementation.
 */
public interface CameraHostApiRef {
    /**
     * Implicitly public static final, so this is the single shared CameraHostApi instance.
     */
    CameraHostApi api = CameraHostApi.INSTANCE;

    CameraResolutionResult buildCaptureConfig(SetResolutionRequest request);

    void setExposureFraction(double fraction);

    void focusAt(double x, double y);
}
