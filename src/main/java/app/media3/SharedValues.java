/*
 * Process-wide value computed once, on first access, by Kotlin's synchronized lazy.
 */
package app.media3;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class SharedValues {

    public static final Lazy cachedValue = LazyKt.lazy(LazyValueFactory.uuidFactory);
}
