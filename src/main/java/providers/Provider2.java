package providers;

/** Provides an instance each time get() is called (font.fallback.FontFallbackHelper). */
public interface Provider2 {
    Object get();
}
