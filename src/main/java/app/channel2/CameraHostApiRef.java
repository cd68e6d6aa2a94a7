package app.channel2;

/**
 * CameraHostApiRef — CameraHostApi를 참조하는 인터페이스.
 */
public interface CameraHostApiRef {
    /**
     * Implicitly public static final, so this is the single shared CameraHostApi instance.
     */
    CameraHostApi api = CameraHostApi.INSTANCE;
}
