package factory;

/** Makes the sequence marker a transport channel sends first (font.fallback.FontFallbackHelper). */
public final class LazyFactory {
    private LazyFactory() {
    }

    public static Integer create(int sequence) {
        return sequence;
    }
}
