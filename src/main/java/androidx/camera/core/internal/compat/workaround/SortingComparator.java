/*
 * Comparator whose ordering rule is chosen by kind. Kinds 0 to 5 forward the owner and both
 * elements to a static compare helper of SurfaceSorter, Firestore's View, DocumentSet or
 * StreamBlockingQueue. Any other kind orders the elements by a score taken from the owner.
 */
package androidx.camera.core.internal.compat.workaround;

import app.dispatch.g_2;

import androidx.camera.core.impl.SessionConfig;

import com.google.firebase.firestore.core.DocumentViewChange;
import com.google.firebase.firestore.core.View;
import com.google.firebase.firestore.model.Document;
import com.google.firebase.firestore.model.DocumentSet;
import com.pedro.common.StreamBlockingQueue;

import java.util.Comparator;

import r3.u_2;

public final class SortingComparator implements Comparator {
    public final int kind;
    /**
     * Its type depends on kind: SurfaceSorter, View, a Comparator, g_2 or u_2. A mismatch makes
     * the cast in compare throw ClassCastException.
     */
    public final Object owner;

    public SortingComparator(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return SurfaceSorter.a((SurfaceSorter) this.owner, (SessionConfig.OutputConfig) first, (SessionConfig.OutputConfig) second);
            case 1:
                return View.a((View) this.owner, (DocumentViewChange) first, (DocumentViewChange) second);
            case 2:
                return DocumentSet.b((Comparator) this.owner, (Document) first, (Document) second);
            case 3:
                return StreamBlockingQueue.a((g_2) this.owner, first, second);
            case 4:
                return StreamBlockingQueue.d((g_2) this.owner, first, second);
            case 5:
                return StreamBlockingQueue.e((g_2) this.owner, first, second);
            default:
                // Higher scores sort first. If b(first) is 3 and b(second) is 8, the result is 5,
                // which is positive, so first is placed after second.
                u_2 scorer = (u_2) this.owner;
                return scorer.b(second) - scorer.b(first);
        }
    }
}
