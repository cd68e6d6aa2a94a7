/*
 * Holds ProviderLookup instances, each built around a different ProviderCipherFactory.
 * ThreadLocalMac gets its Mac objects through alternateFactory, so that instance's create must
 * return Mac engines. Every static instance is built during class initialisation, so a constructor
 * that throws makes loading of the class fail.
 */
package crypto2;

import app.core4.DelegatingHandler;
import app.core4.OperationAdapter;
import app.media4.MediaFactory;
import app.media4.ServiceFactory;
import app.tagged.LongTextLongRecord;
import font.fallback.FontFallbackHelper;
import ke.PlatformCheck;
import rg.DefaultCipherFactory;

public final class EngineFactory {
    public final ProviderLookup factory;

    public static final EngineFactory defaultFactory = new EngineFactory(new MediaFactory(6));
    public static final EngineFactory alternateFactory = new EngineFactory(new MediaFactory(7));
    public static final EngineFactory fallbackFactory;

    static {
        // The other factories are built but not kept.
        new EngineFactory(new DefaultCipherFactory(7));
        fallbackFactory = new EngineFactory(new FontFallbackHelper(7));
        new EngineFactory(new FontFallbackHelper(6));
        new EngineFactory(new ServiceFactory(7));
        new EngineFactory(new DefaultCipherFactory(6));
    }

    /**
     * On Android, as reported by PlatformCheck, the wrapper is an OperationAdapter. Otherwise the
     * java.vendor system property decides between LongTextLongRecord and DelegatingHandler. The
     * integer arguments are passed through unchanged.
     */
    public EngineFactory(ProviderCipherFactory cipherFactory) {
        super();
        if (PlatformCheck.isAndroidRuntime()) {
            this.factory = new OperationAdapter(cipherFactory, 5);
        } else {
            this.factory = "The Android Project".equals(System.getProperty("java.vendor"))
                    ? new LongTextLongRecord(cipherFactory, 4)
                    : new DelegatingHandler(cipherFactory, 6);
        }
    }
}
