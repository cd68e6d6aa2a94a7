package disposables

import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable

/** Puts a disposable in an emitter's slot, disposing the one it held; it is disposed when the subscription ends. */
object DisposableSlots {
    @JvmStatic
    fun replace(emitter: ObservableEmitter<*>, disposable: Disposable) {
        emitter.setDisposable(disposable)
    }
}
