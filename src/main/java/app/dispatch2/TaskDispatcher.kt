/*
 * Packs many unrelated callbacks into one Runnable so that a single class can be posted to
 * executors, handlers and views. The integer passed at construction is matched in run() and routes
 * to one private method, which casts obj1 and obj2 to the types that case expects. Each instance
 * carries its own pair of objects and no state is shared between cases. Only the queue-draining
 * case writes obj2 back, so that a re-dispatched run resumes with the next task. Cases 8 and 15
 * may schedule this same instance again.
 */
package app.dispatch2

import android.graphics.Typeface
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.view.View
import com.google.common.util.concurrent.Uninterruptibles as j_2
import kotlinx.coroutines.CoroutineDispatcher as ChannelError
import app.core2.CoroutineHelpers
import kotlinx.coroutines.CancellableContinuation as FiveFieldBRecord
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.behavior.a
import androidx.core.util.Consumer as ValueConsumer
import com.google.common.util.concurrent.ListenableFuture as ObservableFuture
import fk.Event
import kotlin.coroutines.EmptyCoroutineContext as EmptyContext
import androidx.customview.widget.ViewDragHelper as DragHelper
import gk.ScheduledCompletable
import gk.ScheduledObserver
import hm.BoundedDispatcher
import hm.DispatchSupport
import jk.DownsampleTask
import jk.ScheduledTask
import jk.TaskRegistry
import jk.TaskScheduler
import android.os.Messenger as CountdownState
import app.rtc3.NetworkStateCallback
import app.tagged.TaggedDelegate
import rb.ConnectionTask
import rb.PendingRequest
import rb.RequestConnection
import tasks.Executor2
import androidx.biometric.BiometricPrompt.AuthenticationResult as AuthResult
import biometric.BiometricCallback
import biometric.BiometricHost
import requests.LogUtil
import requests.Request2
import io.reactivex.internal.disposables.DisposableHelper
import w0.TypefaceListener
import xg.LogTags
import z2.BackgroundLoad
import zi.ConnectivityReceiver
import zi.NetworkMonitor
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ScheduledExecutorService

// One Runnable shared by several small tasks; type selects which one runs.
class TaskDispatcher(@JvmField val type: Int, @JvmField val obj1: Any?, @JvmField var obj2: Any?) : Runnable {

    // The flag only distinguishes this overload; the two objects are stored the other way round.
    constructor(type: Int, obj2: Any?, obj1: Any?, swapped: Boolean) : this(type, obj1, obj2)

    /**
     * Shorthand for case 15: the behavior goes into obj1 and the child view into obj2, and the
     * boolean only separates this overload from the others.
     */
    constructor(behavior: SwipeDismissBehavior<*>, child: View, unused: Boolean) : this(15, behavior, child)

    override fun run() {
        // Any type outside 0..16 falls through to disposableReceiver() instead of failing, so an
        // unknown code still unregisters a receiver.
        when(type) {
            0 -> taskConsumer()
            1 -> complete()
            2 -> cancel()
            3 -> onFontLoadSuccess()
            4 -> accept()
            5 -> complete2()
            6 -> onNext()
            7 -> onSubscribe()
            8 -> drainQueue()
            9 -> insert()
            10 -> ObservableCounter_unsubscribe()
            11 -> onServiceConnected()
            12 -> processBindResult()
            13 -> jobElapsed()
            14 -> post()
            15 -> invalidate()
            16 -> networkJob()
            else -> disposableReceiver()
        }
    }

    /**
     * Case 0 is a worker loop. It blocks on the factory's pending queue, runs each taken entry
     * with the Executor2 in obj2, finishes its LeaveTask observer and logs the timing. An
     * InterruptedException is logged and the loop waits again, so the method only leaves the loop
     * when some other exception is thrown.
     */
    private fun taskConsumer() {
        while (true) {
            try {
                val counterStateWrapper = (obj1 as ThreadedTaskFactory).pending.take()
                val task: Request2 = counterStateWrapper.request

                // This is read after take() returns, so the logged timing covers running the
                // entry, not the time it spent waiting in the queue.
                val enqueueTimeMs: Long = System.currentTimeMillis()

                if (LogUtil.isLoggable(3)) {
                    LogUtil.debug("STARTED  %s(%d)", task.javaClass.simpleName, System.identityHashCode(task))
                }
                LogUtil.trace("RUNNING  %s", task)

                val taskObserver: LeaveTask = LeaveTask()
                counterStateWrapper.execute(taskObserver, obj2 as Executor2)
                // finish() and the timing log are reached only when execute returns normally.
                taskObserver.finish()

                LogTags.logTiming(task, enqueueTimeMs, System.currentTimeMillis())
            } catch (e: InterruptedException) {
                LogUtil.error(e, "Error while processing client operation queue")
            }
        }
    }

    /**
     * Case 1 copies a future's outcome into a waiting continuation. A cancelled future cancels the
     * continuation, a value resumes it with success, and an ExecutionException resumes it with
     * failure carrying the wrapped cause. If the future is still pending, getUninterruptibly
     * blocks the calling thread until it finishes and ignores interrupts.
     */
    private fun complete() {
        @Suppress("UNCHECKED_CAST")
        val toComplete = obj1 as FiveFieldBRecord<Any?>
        val toCopyFrom: Future<*> = obj2 as ObservableFuture<*>
        if (toCopyFrom.isCancelled) {
            toComplete.cancel(null)
        } else {
            try {
                val result: Any? = j_2.getUninterruptibly(toCopyFrom)
                toComplete.resumeWith(Result.success(result))
            } catch (e: ExecutionException) {
                val cause: Throwable = e.cause!!
                toComplete.resumeWith(Result.failure(cause))
            }
        }
    }

    /**
     * Case 2 resumes rather than cancels. The continuation gets Unit through resumeUndispatched,
     * with obj2 as the dispatcher receiver, so it continues on the calling thread instead of being
     * dispatched again.
     */
    private fun cancel() {
        val obj1 = obj1 as FiveFieldBRecord<*>
        val obj2 = obj2 as ChannelError
        with(obj1 as FiveFieldBRecord<Unit>) { obj2.resumeUndispatched(Unit) }
    }

    /**
     * Case 3 delivers the typeface, which may be null, to the delegate's listener and does nothing
     * when no listener is set. Here obj2 is the delegate and obj1 the typeface.
     */
    private fun onFontLoadSuccess() {
        val obj2 = obj2 as TaggedDelegate
        val typeface = obj1 as Typeface?

        val listener: TypefaceListener? = obj2.listener as TypefaceListener?
        listener?.onTypefaceLoaded(typeface)
    }

    /**
     * Case 4 hands obj1, null included, to the consumer held in obj2.
     */
    private fun accept() {
        @Suppress("UNCHECKED_CAST")
        val consumer = obj2 as ValueConsumer<Any?>

        val toAccept = obj1
        consumer.accept(toAccept)
    }

    /**
     * Case 5 forwards the Throwable to the observer's downstream. The finally block disposes the
     * worker even if onError throws.
     */
    private fun complete2() {
        val obj1 = obj1 as ScheduledObserver
        val obj2 = obj2 as Throwable

        try {
            obj1.downstream.onError(obj2)
        } finally {
            obj1.worker.dispose()
        }
    }

    /**
     * Case 6 passes obj2 unchanged to onNext and leaves the worker running.
     */
    private fun onNext() {
        val obj1 = obj1 as ScheduledObserver
        val obj2 = obj2

        obj1.downstream.onNext(obj2)
    }

    private fun onSubscribe() {
        val obj1 = obj1 as ScheduledCompletable
        val obj2 = obj2 as Event

        obj1.downstream.deliver(obj2)
    }

    /**
     * Case 8 runs the Runnable in obj2, then keeps pulling tasks from the BoundedDispatcher until
     * obtainTask() returns null. A task's exception goes to the coroutine exception handler and
     * does not stop the loop. The counter is never reset, so from the sixteenth task on, the
     * dispatch check runs after every task.
     */
    private fun drainQueue() {
        val eventPlayer = obj1 as BoundedDispatcher
        var counter = 0
        try {
            while (true) {
                try {
                    (obj2 as Runnable).run()
                } catch (e: Throwable) {
                    CoroutineHelpers.handleException(EmptyContext, e)
                }

                // Determine next runnable to run
                val runnable2: Runnable = eventPlayer.obtainTask() ?: return

                // The next task is kept in the field so that a re-dispatched run continues with it.
                obj2 = runnable2
                counter++
                if (counter >= 16) {
                    // If the delegate wants a dispatch, this worker re-posts itself, with obj2
                    // already holding the next task, and returns so it does not keep the thread.
                    // Otherwise it carries on in place.
                    if (DispatchSupport.isDispatchNeeded(eventPlayer.delegate, eventPlayer)) {
                        DispatchSupport.dispatch(eventPlayer.delegate, eventPlayer, this)
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            // This is reached only when something outside the per-task catch throws, such as
            // obtainTask or dispatch. The running-worker count is lowered under the worker lock
            // before the exception is rethrown.
            synchronized(eventPlayer.workerLock) {
                BoundedDispatcher.runningWorkersUpdater.decrementAndGet(eventPlayer)
            }
            throw e
        }
    }

    /**
     * Case 9 schedules the task and stores the returned handle in the task's resource.
     * DisposableHelper.replace swaps it in without disposing the previous handle, and disposes the
     * new one instead if the resource is already disposed.
     */
    private fun insert() {
        val obj1 = obj1 as TaskScheduler
        val obj2 = obj2 as ScheduledTask

        val leaf2 = obj2.resource
        val addedDecl = obj1.schedule(obj2)

        DisposableHelper.replace(leaf2, addedDecl)
    }

    /**
     * Case 10 sets the cancelled flag first, then removes the task from the registry's collection.
     */
    private fun ObservableCounter_unsubscribe() {
        val obj2 = obj2 as DownsampleTask
        obj2.cancelled = true
        val obj1 = obj1 as TaskRegistry
        obj1.tasks.remove(obj2)
    }

    /**
     * Case 11 runs under the connection's lock. A non-null binder is wrapped in a CountdownState,
     * the state becomes 2 and a ConnectionTask is queued on the owner's executor. A null binder or
     * a RemoteException fails the connection instead, and the state is left unchanged.
     */
    private fun onServiceConnected() {
        val service: IBinder? = obj1 as IBinder?
        val obj2: RequestConnection = obj2 as RequestConnection
        synchronized(obj2) {
            if (service != null) {
                try {
                    obj2.messenger = CountdownState(service)
                } catch (e: RemoteException) {
                    obj2.fail(e.message)
                    return
                }
                obj2.state = 2
                val atFront = obj2.owner.executor as ScheduledExecutorService
                atFront.execute(ConnectionTask(obj2, 0))
            } else {
                obj2.fail("Null service connection")
            }
        }
    }

    /**
     * Case 12 acts as a request timeout. Under the connection's lock it looks up obj1's request
     * id. If that request is still pending, it is removed and rejected with a timeout error, and
     * the connection is released if idle. A request that was already answered and removed is
     * ignored.
     */
    private fun processBindResult() {
        val obj2 = obj2 as RequestConnection
        val requestId = (obj1 as PendingRequest).requestId

        synchronized(obj2) {
            val outRemoved: PendingRequest? = obj2.pending.get(requestId) as PendingRequest?
            if (outRemoved != null) {
                obj2.pending.remove(requestId)
                outRemoved.reject(h6.RequestException("Timed out waiting for response", null))
                obj2.releaseIfIdle()
            }
        }
    }

    /**
     * Case 13 passes the authentication result to the holder's callback. When none is set, it
     * first creates a default BiometricCallback and stores it on the holder for later calls.
     */
    private fun jobElapsed() {
        val obj1 = obj1 as BiometricHost
        val obj2 = obj2 as AuthResult

        val holder = obj1.holder
        var callback: BiometricCallback? = holder.callback
        if (callback == null) {
            callback = BiometricCallback()
            holder.callback = callback
        }

        callback.onAuthenticationSucceeded(obj2)
    }

    // Hands a finished background load to its loader, unless it was cancelled or replaced in the meantime.
    private fun post() {
        val obj1 = obj1 as BackgroundLoad
        val obj2 = obj2

        // For a cancelled load, the cancellingTask slot is cleared and executePending() is called,
        // but only if this load is the loader's cancellingTask. The result is dropped.
        if (obj1.cancelled.get()) {
            val loader = obj1.loader
            if (loader.cancellingTask === obj1) {
                SystemClock.uptimeMillis()
                loader.cancellingTask = null
                loader.executePending()
            }
        } else {
            val loader = obj1.loader
            // A load that is not current may still be the cancelling one, and that slot is then
            // cleared the same way.
            if (loader.currentTask !== obj1) {
                if (loader.cancellingTask === obj1) {
                    SystemClock.uptimeMillis()
                    loader.cancellingTask = null
                    loader.executePending()
                }
            } else if (!loader.abandoned) {
                SystemClock.uptimeMillis()
                loader.currentTask = null

                val liveData = loader.liveData

                if (liveData != null) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        liveData.setValue(obj2)
                    } else {
                        liveData.postValue(obj2)
                    }
                }
            }
        }

        // Status 3 is set on every path, including those that drop the result.
        obj1.status = 3
    }

    /**
     * Case 15 advances the drag helper's settle animation one step. While continueSettling reports
     * more motion, it reposts this same runnable on the child's next animation frame. It stops
     * when the helper is null or settling ends.
     */
    private fun invalidate() {
        val behavior = obj1 as SwipeDismissBehavior<*>
        val viewDragHelper: DragHelper? = behavior.a
        if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
            val child = obj2 as View
            child.postOnAnimation(this)
        }
    }

    /**
     * Case 16 removes the network callback from the monitor's ConnectivityManager.
     */
    private fun networkJob() {
        val obj1 = obj1 as NetworkMonitor

        val obj2 = obj2 as NetworkStateCallback
        obj1.connectivityManager.unregisterNetworkCallback(obj2)
    }

    /**
     * This is the default case. unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered, so it must run once per registration.
     */
    private fun disposableReceiver() {
        val holder = obj1 as NetworkMonitor
        val receiver = obj2 as ConnectivityReceiver
        holder.context.unregisterReceiver(receiver)
    }

}
