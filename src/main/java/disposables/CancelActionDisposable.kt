package disposables

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

/** A disposable that runs [action] once when it is disposed (RxJava's Disposables.fromRunnable). */
class CancelActionDisposable(action: Runnable) : Disposable by Disposables.fromRunnable(action)
