package app.media3;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Collects the results of a list of futures in order and replies with them. Each get blocks this
 * thread until its future finishes. A failed future contributes null for kind 0 and false
 * otherwise. The list is then posted to MediaResources.mainHandler wrapped in a ResultReply with
 * the matching kind. inputs only sizes the output list. Its length need not equal the number of
 * futures.
 */
public final class FutureResultTask implements Runnable {
    public final int kind;
    public final List inputs;
    public final ArrayList futures;
    public final MethodChannel.Result result;

    public FutureResultTask(
            List inputs,
            ArrayList futures,
            MethodChannel.Result result,
            int kind
    ) {
        this.kind = kind;
        this.inputs = inputs;
        this.futures = futures;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                List src = inputs;
                int n = src.size();
                ArrayList out = new ArrayList(n);

                ArrayList futs = futures;
                Iterator it = futs.iterator();
                while (it.hasNext()) {
                    Future f = (Future) it.next();
                    try {
                        // Any exception from get, including interruption or a failed task, is
                        // replaced by the placeholder below, so one entry per future is always
                        // added.
                        out.add(f.get());
                    } catch (Exception e) {
                        out.add(null);
                    }
                }

                // The reply is posted rather than sent directly, so result.success runs on the
                // thread of mainHandler.
                MediaResources.mainHandler.post(new ResultReply(result, out, 0));
                return;
            }
            default: {
                List src = inputs;
                int n = src.size();
                ArrayList out = new ArrayList(n);

                ArrayList futs = futures;
                Iterator it = futs.iterator();
                while (it.hasNext()) {
                    Future f = (Future) it.next();
                    try {
                        out.add(f.get());
                    } catch (Exception e) {
                        out.add(false);
                    }
                }

                MediaResources.mainHandler.post(new ResultReply(result, out, 1));
                return;
            }
        }
    }
}
