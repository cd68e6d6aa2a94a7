/*
 * Keeps one shared manager that matches intents against registered receiver entries and queues
 * matched broadcasts for delivery on the main looper. getInstance creates that instance lazily
 * under instanceLock from the application context, and the constructor binds a DeliveryHandler to
 * that context's main looper. queueBroadcast looks up entries for the intent's action while
 * holding the receivers map as a lock. It tests each entry's filter and gathers the matches. It
 * then appends one TaggedHandler holding the intent and its matches to pendingBroadcasts, and
 * posts message 1 to the handler only if that message is not already waiting.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

/** @noinspection unused*/

public final class LocalBroadcastManager {
    /**
     * Guards the check-then-create in getInstance so that concurrent first calls still build only
     * one manager.
     */
    public static final Object instanceLock = new Object();
    public static LocalBroadcastManager instance;

    public final Context context;

    public final HashMap receivers = new HashMap();
    /**
     * Maps an action string to the list of ReceiverEntry objects registered for it; queueBroadcast
     * reads it by casting the value to ArrayList<ReceiverEntry>.
     */
    public final HashMap actions = new HashMap();

    /**
     * List of broadcasts that have been scheduled for delivery.
     */
    public final ArrayList<TaggedHandler> pendingBroadcasts = new ArrayList();

    public final DeliveryHandler handler;

    public LocalBroadcastManager(Context context) {
        this.context = context;
        handler = new DeliveryHandler(this, context.getMainLooper(), 0);
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                // The application context is stored rather than the caller's, so every later
                // caller shares one long-lived context whatever context it passes.
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Returns true if at least one registered receiver matched the intent.
     */
    public final boolean queueBroadcast(Intent intent) {
        ArrayList<ReceiverEntry> receivers = null;
        boolean match = false;
        // The receivers map serves as the lock for the lookup, the matching flags and the append
        // to pendingBroadcasts.
        synchronized (this.receivers) {
            var action = intent.getAction();
            var resolvedType = intent.resolveTypeIfNeeded(context.getContentResolver());
            var data = intent.getData();
            var scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            var debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug) {
                intent.toString();
            }

            // An action with no list leaves match false, so the intent is not queued and the
            // method returns false.
            ArrayList<ReceiverEntry> entries =  (ArrayList<ReceiverEntry>) actions.get(intent.getAction());
            if (entries != null) {
                if (debug) {
                    entries.toString();
                }
                for (var i = 0; i < entries.size(); i++) {
                    var receiver = entries.get(i);
                    if (debug) {
                        Objects.toString(receiver.filter);
                    }
                    // The matching flag marks an entry already collected in this pass, so an entry
                    // listed twice for an action is added only once.
                    if (receiver.matching) {
                        continue;
                    }
                    // IntentFilter.match returns a negative code on a mismatch, so any value of
                    // zero or more counts as a match.
                    var m = receiver.filter.match(action, resolvedType, scheme, data, categories, "LocalBroadcastManager");
                    if (m >= 0) {
                        if (debug) {
                            Integer.toHexString(m);
                        }
                        if (receivers == null) {
                            receivers = new ArrayList<>();
                        }
                        receivers.add(receiver);
                        receiver.matching = true;
                    }
                }
                if (receivers != null) {
                    // Flags are cleared before returning so that the next broadcast does not skip
                    // entries matched by this one.
                    for (var i = 0; i < receivers.size(); i++) {
                        receivers.get(i).matching = false;
                    }

                    pendingBroadcasts.add(new TaggedHandler(0,
                            intent, receivers));
                    // While a message 1 is still waiting, further broadcasts only add to
                    // pendingBroadcasts and share that one message.
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1);
                    }
                    match = true;
                }
            }
        }
        return match;
    }
}
