/*
 * Keeps requests in a priority queue held by a kind-2 DelegatingAdapter and starts a
 * TaskDispatcher thread over this factory and the given executor at construction. getPending
 * exposes that queue, and createTask wraps each request, with this factory, in a TaggedHandler
 * inside a TaskObservable.
 */
package app.dispatch2;

import app.bridge.TaggedHandler;
import dispatch.RequestScheduler;
import observable.TaskObservable;
import app.bridge2.DelegatingAdapter;
import requests.Request2;
import tasks.Executor2;
import tasks.Task2;

import java.util.concurrent.PriorityBlockingQueue;

public final class ThreadedTaskFactory implements TaskFactory, RequestScheduler {

	public final DelegatingAdapter executor;

	public ThreadedTaskFactory(Executor2 executor) {
		DelegatingAdapter adapter = new DelegatingAdapter(2);
		this.executor = adapter;
		TaskDispatcher dispatcher = new TaskDispatcher(0, this, executor);
		// The thread starts inside the constructor, so each factory instance starts its own
		// dispatcher thread.
		Thread thread = new Thread(dispatcher);
		thread.start();
	}

	/** The requests not yet started: the adapter's queue (kind 2 makes a PriorityBlockingQueue). */
	@Override
	public final PriorityBlockingQueue<CounterKind> getPending() {
		return (PriorityBlockingQueue<CounterKind>) executor.delegate;
	}

	@Override
	public final Task2 createTask(Request2 request) {
		TaggedHandler handler = new TaggedHandler(3, this, request,false);
		return new TaskObservable(handler, 3);
	}
}
