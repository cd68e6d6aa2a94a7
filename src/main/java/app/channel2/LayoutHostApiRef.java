package app.channel2;

/**
 * LayoutHostApiRef — LayoutHostApi를 참조하는 인터페이스.
 */
public interface LayoutHostApiRef {
    /**
     * Implicitly public static final, so this is the single shared LayoutHostApi instance.
     */
    LayoutHostApi api = LayoutHostApi.INSTANCE;
}
