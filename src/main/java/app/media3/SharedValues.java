package app.media3;

import lang.Lazy;
import util.LazyFactory;

public abstract class SharedValues {

    /**
     * Static and final, so one instance is shared by every caller in the process.
     */
    public static final Lazy cachedValue = LazyFactory.create(LazyValueFactory.uuidFactory);
}
