/*
 * Shares WindowLayoutComponent listeners across callers: each Context gets one MulticastConsumer
 * registered with the extension, and many result listeners hang off it. Method a adds a listener,
 * creating and registering a consumer the first time a context is seen. Method b removes a
 * listener and unregisters the consumer once its last listener is gone. Both maps change only
 * under the same lock, so they stay consistent with each other and with the extension
 * registrations.
 */
package app.window;

import kotlin.Unit;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.layout.adapter.extensions.MulticastConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import k6.i_2;

public final class WindowLayoutBackend implements l6.a_2 {

    public final WindowLayoutComponent component;

    public final ReentrantLock lock;

    /**
     * One consumer per context; present exactly while that consumer is registered with the
     * component.
     */
    public final LinkedHashMap<Context, MulticastConsumer> consumers;

    /**
     * A reverse lookup from listener to context, used by b to find the consumer. Registering one
     * listener again under another context replaces the mapping.
     */
    public final LinkedHashMap<i_2, Context> listenerContexts;

    public WindowLayoutBackend(WindowLayoutComponent component) {
        super();
        this.component = component;
        this.lock = new ReentrantLock();
        this.consumers = new LinkedHashMap<>();
        this.listenerContexts = new LinkedHashMap<>();
    }

    @Override
    public final void a(Context context, e4.a_2 request, i_2 result) {
        ReentrantLock lock = this.lock;
        Map<Context, MulticastConsumer> consumers = this.consumers;
        Map<i_2, Context> listenerContexts = this.listenerContexts;
        lock.lock();
        try {
            MulticastConsumer consumer = consumers.get(context);
            Unit added = null;
            if (consumer != null) {
                // An existing consumer only gains the listener; the extension is not contacted
                // again.
                consumer.a(result);
                listenerContexts.put(result, context);
                added = Unit.INSTANCE;
            }
            if (added == null) {
                // First listener for this context: register a new consumer with the extension.
                MulticastConsumer multicastConsumer = new MulticastConsumer(context);
                consumers.put(context, multicastConsumer);
                listenerContexts.put(result, context);
                // The listener joins the consumer before the consumer is handed to the extension,
                // so it is present when delivery starts.
                multicastConsumer.a(result);
                this.component.addWindowLayoutInfoListener(context, multicastConsumer);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void b(i_2 result) {
        var consumers = this.consumers;
        var contexts = this.listenerContexts;
        var lock = this.lock;

        lock.lock();
        try {
            Context context = contexts.get(result);
            // An unknown or already-removed listener is ignored, so a repeated removal is
            // harmless.
            if (context == null) {
                return;
            }

            MulticastConsumer consumer = consumers.get(context);
            if (consumer == null) {
                return;
            }

            Set<i_2> listeners = consumer.d;
            ReentrantLock consumerLock = consumer.b;
            // The listener set belongs to the consumer and is guarded by the consumer's own lock,
            // taken inside this backend's lock.
            consumerLock.lock();
            try {
                listeners.remove(result);
            } finally {
                consumerLock.unlock();
            }

            contexts.remove(result);
            // The consumer is unregistered only when no listeners remain, so other listeners on
            // the same context keep receiving updates.
            if (listeners.isEmpty()) {
                consumers.remove(context);
                this.component.removeWindowLayoutInfoListener(consumer);
            }

        } finally {
            lock.unlock();
        }
    }
}
