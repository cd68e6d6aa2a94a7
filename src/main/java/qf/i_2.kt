package qf

import io.flutter.plugin.common.MethodChannel

/** Holds the pending result a that ActionRunnable kind 15 answers with notImplemented. */
abstract class i_2 {
    abstract val a: MethodChannel.Result
}
