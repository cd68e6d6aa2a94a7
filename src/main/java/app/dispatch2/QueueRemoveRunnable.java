/*
 * Removes one specific pending item from a ThreadedTaskFactory's priority queue and logs the
 * request at level 3 when the removal succeeds. It expects the holder's secondary to be a
 * ThreadedTaskFactory and its primary to be a Request2.
 */
package app.dispatch2;

import actions.RunAction;
import app.bridge.TaggedHandler;
import requests.LogUtil;
import requests.Request2;
import text.CharTable;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public final class QueueRemoveRunnable implements RunAction {
	public final TaggedHandler holder;
	public final CounterKind item;
	public QueueRemoveRunnable(TaggedHandler holder, CounterKind item) {
		this.holder = holder;
		this.item = item;
	}

	@Override
	public final void run() {
		// remove the queued item
		PriorityBlockingQueue queue = (PriorityBlockingQueue) ((ThreadedTaskFactory) this.holder.secondary).executor.delegate;
		boolean removed = false;
		Iterator i = queue.iterator();

		while(i.hasNext()) {
			CounterKind r = (CounterKind)i.next();
			// Matching is by identity, so an equal but distinct item is skipped, and the loop
			// stops at the first match.
			if(r == this.item) {
				removed = queue.remove(r);
				break;
			}
		}

		if(removed) {
			Request2 req = (Request2)this.holder.primary;
			char[] chars = CharTable.CHARS;

			if(LogUtil.isLoggable(3)) {
				LogUtil.log("REMOVED  %s(%d)", req.getClass().getSimpleName(), System.identityHashCode(req));
			}
		}

	}
}
