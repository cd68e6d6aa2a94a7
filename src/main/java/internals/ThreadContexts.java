package internals;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.UndispatchedCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Installs and restores the thread-local values that the ThreadContextElements of a coroutine
 * context carry, through kotlinx.coroutines' own routines (visible to Java only).
 */
public final class ThreadContexts {
    /** The state returned when the context has no ThreadContextElement. */
    public static final Object noElements = ThreadContextKt.NO_THREAD_ELEMENTS;

    private ThreadContexts() {
    }

    /** Counts the context's ThreadContextElements, or returns the only one; kept per continuation. */
    public static Object countElements(CoroutineContext context) {
        return ThreadContextKt.threadContextElements(context);
    }

    /** Installs the context's values on this thread and returns what they replaced. */
    public static Object updateContext(CoroutineContext context, Object countOrElement) {
        return ThreadContextKt.updateThreadContext(context, countOrElement);
    }

    public static void restoreContext(CoroutineContext context, Object oldState) {
        ThreadContextKt.restoreThreadContext(context, oldState);
    }

    /**
     * The undispatched coroutine (withContext started in place) that will restore oldState itself,
     * or null; it is returned untyped because Kotlin code cannot name its class.
     */
    public static Object undispatchedCompletion(Continuation<?> continuation, CoroutineContext context, Object oldState) {
        return CoroutineContextKt.updateUndispatchedCompletion(continuation, context, oldState);
    }

    /** True when the caller must restore the old values itself. */
    public static boolean clearUndispatched(Object completion) {
        return ((UndispatchedCoroutine<?>) completion).clearThreadContext();
    }
}
