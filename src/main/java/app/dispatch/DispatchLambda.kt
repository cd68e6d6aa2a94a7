/*
 * Routes single-argument callbacks from camera, Bluetooth, Flutter plugins, TLS handshake writing,
 * WebRTC media and call-quality tracking through one function object. The target is fixed at
 * construction, and each call to invoke picks its branch from the integer kind. Most branches cast
 * the target and the argument to the types they expect, so pairing a kind with the wrong target or
 * argument fails with a ClassCastException. Branches that act only by side effect return Unit,
 * while kinds 1, 18 and the fallback return strings built from their inputs.
 */
package app.dispatch

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import androidx.camera.view.PreviewView
import app.audio2.AudioBinding
import app.audio3.AudioRouteManager
import app.channel2.ValueSupplier
import app.channel2.ChannelReply
import app.channel2.RtcConnectionStateChangedEvent
import app.call.ConnectResult
import app.call.ui.CameraController
import app.call.ui.PresentationState
import app.call.ui2.TelecomCallManager
import app.error.TypedException
import qoe.InteractiveQoeDeviceMetrics
import qoe.InteractiveQoeNetworkChange
import qoe.CallStatsTracker
import app.rtc3.CallState
import app.rtc3.CapturerListener
import app.rtc3.PerfSnapshot
import app.rtc3.VideoSourceController
import app.rtc3.WhepClient
import app.rtc4.ConnectionState
import app.rtc5.ErrorReporter
import qrscanner.CameraSession
import app.stream.messageCodec
import app.webrtc.capture.ExternalVideoCapturer
import io.flutter.FlutterInjector
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.urllauncher.UrlLauncher
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import io.ktor.network.sockets.x_2
import io.ktor.network.tls.extensions.SupportedNamedCurves
import io.ktor.network.tls.extensions.SupportedPointFormats
import io.ktor.network.tls.extensions.SupportedSignatureAlgorithms
import io.ktor.utils.io.core.remaining
import io.ktor.utils.io.core.writeFully
import io.ktor.utils.io.core.writePacket
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import com.google.mlkit.vision.barcode.common.Barcode
import com.pedro.encoder.input.video.Camera2ApiManager
import com.signify.hue.flutterreactiveble.ble.ConnectionUpdate
import com.signify.hue.flutterreactiveble.ble.EstablishedConnection
import com.signify.hue.flutterreactiveble.ble.ReactiveBleClient
import com.signify.hue.flutterreactiveble.channelhandlers.BleStatusHandler
import com.signify.hue.flutterreactiveble.channelhandlers.DeviceConnectionHandler
import org.webrtc.VideoFrame
import org.webrtc.audio.JavaAudioDeviceModule
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source

/** Several single-argument lambdas merged into one class; [kind] selects the body that runs. */
class DispatchLambda(val target: Any?, val kind: Int) : (Any?) -> Any? {
    /**
     * Fixes the kind at 13, so invoking this instance calls f(null) on the target and ignores its
     * argument.
     */
    constructor(target: lm.c_2, unused: lm.b_2) : this(target, 13)

    /**
     * Any kind outside 0 to 28, including negative values, falls into the else branch, which
     * requires an Int argument.
     */
    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 -> {
                val owner = target as LeaveTask
                val error = o as ConnectResult
                // The error is handed to the owner's executor rather than reported inline;
                // runnable kind 1 passes it to onError unchanged, even when it is null.
                owner.executor.execute(ErrorCallbackRunnable(owner, error, 1))
                Unit
            }
            // Substitutes a placeholder when an element is the collection itself, so rendering a
            // collection that contains itself does not recurse; a null element becomes the text
            // null.
            1 -> if (o === (target as AbstractCollection<*>)) "(this Collection)" else o.toString()
            // Kinds 2 to 7 only cast the target and argument and return the result of the matching
            // static helper.
            2 -> Camera2ApiManager.c(target as Camera2ApiManager, o as CameraCaptureSession)
            3 -> ReactiveBleClient.D(target as EstablishedConnection, o as BluetoothGattCharacteristic)
            4 -> BleStatusHandler.a(target as BleStatusHandler, o as Long?)
            5 -> DeviceConnectionHandler.b(target as DeviceConnectionHandler, o as ConnectionUpdate)
            6 -> UrlLauncher.a(target as Context, o as Intent)
            7 -> VideoPlayerPlugin.c(target as FlutterInjector, o as String)
            8 -> {
                (target as x_2).x()
                Unit
            }
            9 -> {
                val scanner = target as CameraSession
                val barcodes = o as List<Barcode>
                // Only the first barcode is read; an empty list, a null raw value or an empty
                // string posts nothing.
                val value = barcodes.firstOrNull()?.rawValue
                if (!value.isNullOrEmpty()) {
                    // Posting moves the handling onto the scanner handler's thread instead of
                    // running it in the analysis callback.
                    scanner.mainHandler.post(io.sentry.cache.f_2(8, scanner, value))
                }
                Unit
            }
            10 -> {
                // Client hello: version, random, empty session id, cipher suites, null compression, extensions
                val handshake = target as jj.b0_2
                val packet = o as Sink
                val suites = handshake.a.cipherSuites
                val random = handshake.e
                // The session id is always 32 zero bytes, written after a length byte of 32.
                val sessionId = ByteArray(32)
                packet.writeShort(771.toShort())
                packet.writeFully(random, 0, random.size)
                packet.writeByte(32.toByte())
                packet.writeFully(sessionId, 0, 32)
                // The suite list length counts bytes, two per suite, so 3 suites write 6 and then
                // three two-byte codes.
                packet.writeShort((suites.size * 2).toShort())
                for (suite in suites) {
                    packet.writeShort(suite.code)
                }
                packet.writeByte(1.toByte())
                packet.writeByte(0.toByte())
                // Each extension is built in its own buffer, so the total extensions length can be
                // written before any extension bytes.
                val extensions = ArrayList<Source>()
                val signatureAlgorithms = SupportedSignatureAlgorithms
                val signatureExtension = Buffer()
                signatureExtension.writeShort(13.toShort())
                val signatureLength = signatureAlgorithms.size * 2
                // The extension body is the list plus its own two-byte length field: 5 algorithms
                // give a 10-byte list and a body length of 12.
                signatureExtension.writeShort((signatureLength + 2).toShort())
                signatureExtension.writeShort(signatureLength.toShort())
                for (algorithm in signatureAlgorithms) {
                    // Each algorithm contributes two single bytes, taken from its a and b parts in
                    // that order.
                    signatureExtension.writeByte(algorithm.hash.code)
                    signatureExtension.writeByte(algorithm.sign.code)
                }
                extensions.add(signatureExtension)
                val namedCurves = SupportedNamedCurves
                val curvesExtension = Buffer()
                // The limit keeps the body length within a signed short: 16382 curves give 32764
                // list bytes plus 2, which is 32766, while one more curve would reach 32768 and
                // overflow.
                if (namedCurves.size > 16382) {
                    throw IllegalArgumentException("Too many named curves provided: at most 16382 could be provided")
                }
                curvesExtension.writeShort(10.toShort())
                val curvesLength = namedCurves.size * 2
                curvesExtension.writeShort((curvesLength + 2).toShort())
                curvesExtension.writeShort(curvesLength.toShort())
                for (curve in namedCurves) {
                    curvesExtension.writeShort(curve.code)
                }
                extensions.add(curvesExtension)
                val pointFormats = SupportedPointFormats
                val formatsExtension = Buffer()
                formatsExtension.writeShort(11.toShort())
                val formatCount = pointFormats.size
                // The point-format body is one count byte plus one byte per format, so 2 formats
                // give a body length of 3.
                formatsExtension.writeShort((formatCount + 1).toShort())
                formatsExtension.writeByte(formatCount.toByte())
                for (format in pointFormats) {
                    formatsExtension.writeByte(format.code)
                }
                extensions.add(formatsExtension)
                var extensionsLength = 0
                for (extension in extensions) {
                    // The remaining byte counts are summed into the two-byte extensions length, and
                    // the buffers are then copied in the same order they were added.
                    extensionsLength += extension.remaining.toInt()
                }
                packet.writeShort(extensionsLength.toShort())
                for (extension in extensions) {
                    packet.writePacket(extension)
                }
                Unit
            }
            // Closes b on the target and ignores the argument.
            11 -> {
                (target as jj.r0_2).b.close()
                Unit
            }
            12 -> {
                val iv = (target as kj.a_2).c.iv
                (o as Sink).writeFully(iv, 0, iv.size)
                Unit
            }
            13 -> {
                (target as lm.c_2).f(null)
                Unit
            }
            14 -> {
                val state = target as ConnectionState
                // Ordinals 0 through 4 pass silently; any later ConnectionState constant raises
                // TypedException(false), and the argument is never read.
                when (state.ordinal) {
                    0, 1, 2, 3, 4 -> Unit
                    else -> throw TypedException(false)
                }
                Unit
            }
            // Kinds 15 and 17 ignore their argument and do nothing.
            15 -> Unit
            16 -> {
                val state = target as ConnectionState
                val reporter = o as ErrorReporter
                state.toString()
                val api = reporter.session.client
                // Lower-casing with Locale.ROOT keeps the sent name independent of the device
                // language; for example, a constant named CONNECTED is sent as connected.
                val stateName = state.name.lowercase(Locale.ROOT)
                val event = RtcConnectionStateChangedEvent(stateName)
                val reply = app.rtc2.SdpMapper(2)
                // A non-empty suffix is appended after a dot to the base channel name, and an
                // empty suffix leaves the base name unchanged.
                val suffix = api.messageChannelSuffix
                val channelName = "dev.flutter.pigeon.rtc_sdk.UuRtcFlutterApi.onConnectionStateChanged" +
                    if (suffix.length > 0) ".$suffix" else ""
                // A new channel is created for every event, which is sent wrapped in a one-element
                // list; the reply goes to ChannelReply together with the channel name.
                BasicMessageChannel(api.binaryMessenger, channelName, messageCodec())
                    .send(listOf(event), ChannelReply(reply, channelName, 4))
                Unit
            }
            17 -> Unit
            18 -> {
                val map = target as LinkedHashMap<String, String>
                val payload = o as String
                "$payload=${map[payload] ?: "unknown"}"
            }
            19 -> {
                val client = target as WhepClient
                val frame = o as VideoFrame
                val tracker = client.resolutionTracker
                val rotatedWidth = frame.rotatedWidth
                val rotatedHeight = frame.rotatedHeight
                val lastSize = tracker.lastSize as AtomicLong
                // A frame with a zero or negative rotated dimension is skipped and leaves the
                // stored size unchanged.
                if (rotatedWidth > 0 && rotatedHeight > 0) {
                    // Width and height packed into one long so a change is detected atomically
                    val packed = (rotatedWidth.toLong() shl 32) or (rotatedHeight.toLong() and 0xffffffffL)
                    // For example, 1280 by 720 packs to 1280 shifted left 32 bits, ORed with 720.
                    var current: Long
                    // The loop returns early when the stored size already matches, and otherwise
                    // retries the compare-and-set until it succeeds. Concurrent frames that carry
                    // the same new size therefore cause only one resolution callback.
                    do {
                        current = lastSize.get()
                        if (current == packed) {
                            return Unit
                        }
                    } while (!lastSize.compareAndSet(current, packed))
                    (tracker.onResolutionChanged as com.pedro.library.base.k_2).invoke(rotatedWidth, rotatedHeight)
                }
                Unit
            }
            // Passes the Boolean straight to setSpeakerMute on the device module.
            20 -> {
                (target as JavaAudioDeviceModule).setSpeakerMute(o as Boolean)
                Unit
            }
            21 -> {
                val controller = target as VideoSourceController
                val capturer = o as ExternalVideoCapturer
                controller.session = capturer
                capturer.stopHook = CapturerListener(controller, 0)
                capturer.disposeHook = CapturerListener(controller, 1)
                Unit
            }
            22 -> {
                val binding = target as AudioBinding
                val muted = o as Boolean
                val deviceModule = binding.audioDeviceModule
                val mixer = binding.audioMixer
                // The device is muted first; the mixer gain is then set to 0 when muted and to 1
                // otherwise.
                deviceModule.setSpeakerMute(muted)
                // Output gain takes precedence. The local playout gain is changed only when output
                // gain is off and a local playout exists; otherwise no mixer call is made.
                if (binding.useOutputGain) {
                    mixer.configureLocalPlayoutOutputGain(if (muted) 0.0f else 1.0f)
                } else if (binding.localPlayoutGuard != null) {
                    mixer.configureLocalPlayoutGain(if (muted) 0.0f else 1.0f)
                }
                Unit
            }
            23 -> {
                val controller = target as CameraController
                // The streamingReported flag limits the event to the first STREAMING state per
                // controller, since this branch never clears it; null and other states do nothing.
                if ((o as PreviewView.StreamState?) == PreviewView.StreamState.STREAMING && !controller.streamingReported) {
                    controller.streamingReported = true
                    PresentationState.runOnMainThread(ValueSupplier(9))
                }
                Unit
            }
            24 -> {
                val manager = target as TelecomCallManager
                val callId = o as String
                // Removing the runnable by call id and cancelling it on the main handler stops it
                // if it is still queued; an unknown id changes nothing.
                val runnable = manager.pendingCalls.remove(callId) as Runnable?
                if (runnable != null) {
                    manager.mainHandler.removeCallbacks(runnable)
                }
                Unit
            }
            25 -> {
                (target as AudioRouteManager).emit(o as String, "externalSource")
                Unit
            }
            26 -> {
                val callback = target as com.signify.hue.flutterreactiveble.d_2
                val resources = o as PerfSnapshot
                // A missing cpu reading sends a null process percentage, while memory is always
                // forwarded.
                val cpu = resources.cpu
                callback.invoke(InteractiveQoeDeviceMetrics(cpu?.processPercent, resources.memoryMb))
                Unit
            }
            27 -> {
                val tracker = target as CallStatsTracker
                val change = o as InteractiveQoeNetworkChange
                // Holding the tracker lock makes the availability update and its NETWORK_CHANGE
                // event a single step relative to other holders of that lock.
                synchronized(tracker.lock) {
                    tracker.networkAvailable = change.available
                    tracker.emitEvent(
                        "NETWORK_CHANGE",
                        CallStatsTracker.toStatsMap(
                            Pair("networkType", change.networkType.name),
                            Pair("networkAvailable", change.available)
                        )
                    )
                }
                Unit
            }
            // Replaces the builder's annotations with an empty list; the target is not read.
            28 -> {
                (o as ClassSerialDescriptorBuilder).annotations = emptyList()
                Unit
            }
            else -> {
                // Returns the element name and the serial name of its descriptor, separated by a
                // colon and a space.
                val index = o as Int
                val descriptor = target as SerialDescriptor
                "${descriptor.getElementName(index)}: ${descriptor.getElementDescriptor(index).serialName}"
            }
        }
    }
}
