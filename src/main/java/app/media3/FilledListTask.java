package app.media3;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies to a Flutter method call with a list as long as items. It is filled with null for kind 0
 * and with false for any other kind. Only the count of items is read, never their contents.
 */
public final class FilledListTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final List items;

    public FilledListTask(MethodChannel.Result result, List items, int kind) {
        this.kind = kind;
        this.result = result;
        this.items = items;
    }

    @Override
    public final void run() {

        // Kind 0 gets the null list. Every other value falls to the default branch.
        switch (kind) {
            case 0: {
                int n = items.size();
                ArrayList nulls = new ArrayList(n);
                int i = 0;
                while (i < n) {
                    nulls.add(null);
                    i += 1;
                }
                // Example: three items give [null, null, null]. The default branch gives [false,
                // false, false].
                result.success(nulls);
                return;
            }
            default: {
                int n = items.size();
                ArrayList deleted = new ArrayList(n);
                int i2 = 0;
                while (i2 < n) {
                    deleted.add(false);
                    i2 += 1;
                }
                result.success(deleted);
                return;
            }
        }
    }
}
