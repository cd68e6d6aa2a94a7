package imagecompress

import app.imagecodec.PendingResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** One image compress call; its reply goes out once, on the main thread. */
class CompressRequest(@JvmField val call: MethodCall, result: MethodChannel.Result) : PendingResult(result)
