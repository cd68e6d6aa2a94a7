/*
 * Routes callbacks from several libraries to one wrapped target: Glide, Flutter method and message
 * channels, CameraX image analysis, Play Services tasks, RxJava, WebRTC capture and Media3 SEI
 * reordering. Each override casts target to the type it expects, and kind picks the target type
 * and behavior where one interface serves several callers. A LeaveTask therefore has to be built
 * with a target that matches the interface it is reached through, or the call fails with
 * ClassCastException. Apart from target and kind it holds no state of its own: flags, timers,
 * converters and recorder state all live on the targets and are read and written there.
 */
package app.media3

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.SystemClock
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.internal.utils.ImageUtil
import com.bumptech.glide.manager.ConnectivityMonitor
import com.bumptech.glide.manager.ConnectivityMonitorFactory
import com.dorbevex.im.im_app.ImAppGlideModule
import com.dorbevex.im.im_app.MainActivity
import com.example.camera_kit.camera.activities.CameraActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.encoders.EncodingException
import com.umiteam.app.R
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.call.ui.CameraController
import app.channel.QoeBridge
import app.channel2.RtcVendorException
import anim.keyframe.CountdownState
import app.rtc3.WhipClient
import app.rtc4.RtcCallCore
import app.rtc3.WhipHelper
import app.rtc3.Marker
import app.rtc3.I420Frame
import app.rtc3.FrameHandle
import app.rtc3.SourcePolicy
import app.rtc3.TextureFrameConverter
import app.rtc3.Cancellable
import app.rtc3.AudioEventSource
import app.rtc3.AudioDeviceEvent
import app.rtc3.ErrorReason
import rtc.LocalAudioState
import rtc.LocalAudioReason
import session.RtcSession
import observer.TextureFrame
import observer.VideoFrameObserver
import agora.engine.LiveCountdownConfig
import agora.engine.LiveStreamPlatformView
import app.error.TypedException
import app.error.MapArgs
import app.audio2.SessionRegistry
import app.internal.MultiHolder
import app.shared.StateBox
import app.rtc.SuspendBody
import app.core2.CoroutineHelpers
import kotlinx.coroutines.Dispatchers
import app.bridge2.DelegatingAdapter
import app.helpers.Logs
import app.helpers.MapValues
import app.filters.FilterEntry
import app.filters.FilterKey
import app.listeners.ChangeListener
import codec.FrameDispatch
import codec.ImageStreamHandler
import codec.ResultCallback
import collections.CollectionUtils
import collections.RotationMath
import androidx.media3.common.util.ParsableByteArray
import media.caption.CaptionSei
import media.extractor.SeiPayloadReader
import androidx.media3.container.ReorderingBufferQueue
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import reactive.events.StreamEvent
import transport.TransportBackend
import transport.log.TransportLog
import com.google.android.datatransport.cct.internal.BatchedLogRequest
import com.google.android.datatransport.cct.internal.LogResponse
import ui.util.ToastHelper
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils
import org.webrtc.CameraVideoCapturer
import org.webrtc.SellyAudioMixer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.audio.SellyAudioDeviceModule
import okhttp3.internal.connection.RealCall
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * target and kind are set once at construction. Only consume, analyze, cancel, onMethodCall and
 * onSuccess branch on kind; every other override ignores it and relies on the cast alone.
 */
class LeaveTask(val target: Any, val kind: Int) : ConnectivityMonitorFactory, MethodChannel.MethodCallHandler, ReorderingBufferQueue.OutputConsumer, Cancellable, BasicMessageChannel.MessageHandler<Any?>, SellyAudioDeviceModule.CaptureOriginObserver, ImageAnalysis.Analyzer, OnSuccessListener<Any?>, OnCompleteListener<Any?>, OnApplyWindowInsetsListener, Consumer<Any?>, Predicate<Any?>, ViewUtils.ViewVisitor {
    /**
     * Receives SEI payloads in presentation order and writes them to the reader's outputs. Kind 5
     * goes through CaptionSei.consume, and any other kind goes through consumeCaptionData.
     */
    override fun consume(timestamp: Long, payload: ParsableByteArray) {
        val reader = target as SeiPayloadReader
        when (kind) {
            5 -> { CaptionSei.consume(timestamp, payload, reader.outputs) }
            else -> { CaptionSei.consumeCaptionData(timestamp, payload, reader.outputs) }
        }
    }

    /**
     * Every stream event notifies each ChangeListener in the target set. The event is only
     * type-checked and its content is never read, so even a null event triggers all listeners. If
     * an element is not a ChangeListener, the loop throws after the earlier listeners have already
     * run.
     */
    override fun accept(event: Any?) {
        val set = target as Set<*>
        event as StreamEvent?
        for (listener in set) {
            (listener as ChangeListener).onChanged()
        }
    }

    /**
     * Kind 13 hands the image to CameraController and closes it afterwards. Every other kind
     * builds a frame map in the format the ImageStreamHandler asks for and dispatches it on the
     * handler's executor.
     */
    override fun analyze(proxy: ImageProxy) {
        when (kind) {
            13 -> {
                val controller = target as CameraController
                try {
                    // The listener is optional. When it is null, the image is closed without being
                    // used. Since the finally block always closes the proxy, a listener must not
                    // keep it after returning.
                    controller.listener?.invoke(proxy)
                } finally {
                    proxy.close()
                }
            }

            else -> {
                val handler = target as ImageStreamHandler
                val bridge = handler.imageStreamBridge
                val executor = handler.imageStreamExecutor
                // With no bridge attached, the frame is dropped by closing it straight away, which
                // lets CameraX deliver the next image.
                if (bridge != null) {
                    // The imageFormat ordinal selects the payload: 0 is JPEG bytes, 1 is raw
                    // planes, and 2 is NV21 bytes plus planes. FrameDispatch receives the same
                    // index, so it can tell which keys the map carries.
                    when (handler.imageFormat.ordinal) {
                        0 -> {
                            // Encodes the whole frame as JPEG at quality 80, using the proxy's own
                            // rotation. The crop rect is still sent separately at 160 and is not
                            // applied to the encoded image.
                            val data = ImageUtil.yuvImageToJpegByteArray(
                                proxy,
                                Rect(0, 0, proxy.width, proxy.height),
                                80,
                                proxy.imageInfo.rotationDegrees
                            )
                            val m = handler.buildFrameMap(proxy)
                            m["jpegImage"] = data
                            m["cropRect"] = ImageStreamHandler.cropRectOf(proxy)
                            executor.execute(FrameDispatch(handler, m, 0))
                        }
                        1 -> {
                            val planes = ImageStreamHandler.planesOf(proxy)
                            val m = handler.buildFrameMap(proxy)
                            m["planes"] = planes
                            m["cropRect"] = ImageStreamHandler.cropRectOf(proxy)
                            executor.execute(FrameDispatch(handler, m, 1))
                        }
                        2 -> {
                            val nv21Image = ImageUtil.yuv_420_888toNv21(proxy)
                            val planes2 = ImageStreamHandler.planesOf(proxy)
                            val m = handler.buildFrameMap(proxy)
                            m["nv21Image"] = nv21Image
                            m["planes"] = planes2
                            m["cropRect"] = ImageStreamHandler.cropRectOf(proxy)
                            executor.execute(FrameDispatch(handler, m, 2))
                        }
                        else -> {
                            // An unsupported format closes the proxy before throwing, so the image
                            // is not held when the exception leaves the analyzer.
                            proxy.close()
                            throw TypedException(false)
                        }
                    }
                    val defaultDispatcher = Dispatchers.Default
                    // On the bridge path this method never closes the proxy itself. It passes the
                    // proxy with the handler into a SuspendBody launched on an IO scope.
                    CoroutineHelpers.launch(CoroutineHelpers.scope(Dispatchers.IO), null, SuspendBody(handler, proxy, null, 15), 3)
                    // Stores the wall-clock time in milliseconds of this dispatch.
                    handler.lastFrameTime = System.currentTimeMillis()
                } else {
                    proxy.close()
                }
            }
        }
    }

    /**
     * Posts one gzipped JSON log batch. request.primary is the URL, request.secondary is the
     * BatchedLogRequest and request.tertiary is an optional API key. The result is built from the
     * status code, a redirect URL or null, and the server's requested wait in milliseconds.
     */
    @Throws(IOException::class)
    fun postRequest(request: MultiHolder): com.google.crypto.tink.shaded.protobuf.d_2 {
        val backend = target as TransportBackend
        val url = request.primary as URL
        if (Log.isLoggable("TRuntime." + "CctTransportBackend", Log.INFO)) {
            String.format("Making request to: %s", url)
        }
        val connection = url.openConnection() as HttpURLConnection
        // Connecting may take up to 30 seconds, and the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically, so a 301, 302 or 307 reaches the caller
        // together with its Location.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // The body is sent gzipped as JSON, and gzip is also accepted for the reply; the response
        // is decompressed at 245.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.tertiary as String?
        if (apiKey != null) {
            // The key header is added only when a key was supplied. Without one, the request goes
            // out unauthenticated by header.
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Connection and DNS failures become 500, while encoding and other IO failures become 400.
        // ConnectException and UnknownHostException are subclasses of IOException, so their
        // clauses must stay ahead of the IOException clause or they would be reported as 400.
        try {
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    backend.dataEncoder.encode(request.secondary as BatchedLogRequest, BufferedWriter(OutputStreamWriter(gZIPOutputStream)))
                }
            }
        } catch (e: ConnectException) {
            TransportLog.logFailure("CctTransportBackend")
            return com.google.crypto.tink.shaded.protobuf.d_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.logFailure("CctTransportBackend")
            return com.google.crypto.tink.shaded.protobuf.d_2(500, null, 0L)
        } catch (e: EncodingException) {
            TransportLog.logFailure("CctTransportBackend")
            return com.google.crypto.tink.shaded.protobuf.d_2(400, null, 0L)
        } catch (e: IOException) {
            TransportLog.logFailure("CctTransportBackend")
            return com.google.crypto.tink.shaded.protobuf.d_2(400, null, 0L)
        }
        // The status is read only once the whole body has been written and the output stream
        // closed.
        val responseCode = connection.responseCode
        if (Log.isLoggable("TRuntime." + "CctTransportBackend", Log.INFO)) {
            String.format("Status Code: %d", responseCode)
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // For the three redirect codes this block is skipped and the method returns the Location
        // header as a URL.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                // Any other non-200 code, for example 503, is returned with no URL and a wait of
                // 0.
                return com.google.crypto.tink.shaded.protobuf.d_2(responseCode, null, 0L)
            }
            connection.inputStream.use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    // The wait comes from nextRequestWaitMillis in the JSON reply and is returned
                    // as the third value.
                    val waitMillis = LogResponse.fromJson(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                    return com.google.crypto.tink.shaded.protobuf.d_2(responseCode, null, waitMillis)
                }
            }
        }
        return com.google.crypto.tink.shaded.protobuf.d_2(
            responseCode,
            URL(connection.getHeaderField("Location")),
            0L
        )
    }

    /**
     * Neither context nor listener is used. Each call returns a new NoOpConnectivityMonitor, and
     * the cast only checks that target is the Glide module.
     */
    override fun build(
        context: Context,
        listener: ConnectivityMonitor.ConnectivityListener
    ): ConnectivityMonitor {
        target as ImAppGlideModule
        return NoOpConnectivityMonitor()
    }

    /**
     * Moves the shutter up so it clears the navigation bar and any display cutout. Its bottom
     * margin is the shutter_margin dimension plus the navigation bar height, counted only when it
     * reduces the usable height, plus the cutout's safe bottom inset.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val activity = target as CameraActivity
        // With no display cutout, the inset is 0.
        val safeInsetBottom = insets.displayCutout?.safeInsetBottom ?: 0
        val usableHeight = ToastHelper.appUsableSize(activity).y
        val point = Point()
        (activity.getSystemService("window") as WindowManager).defaultDisplay.getRealSize(point)
        // Only count the navigation bar when it takes space from the real screen
        val navigationBarHeight =
            if (usableHeight < point.y && ToastHelper.navigationBarSize(activity).y != ToastHelper.appUsableSize(activity).y) {
                ToastHelper.navigationBarSize(activity).y
            } else {
                0
            }
        // Worked example: a 126 px navigation bar, no cutout and a 48 px shutter_margin give a
        // bottom margin of 174 px.
        val bottomInset = navigationBarHeight + safeInsetBottom
        val dimensionPixelSize = activity.resources.getDimensionPixelSize(R.dimen.shutter_margin) + bottomInset
        val shutter = activity.shutter
        val layoutParams = shutter.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.bottomMargin = dimensionPixelSize
        // Reassigning layoutParams is what triggers a new layout with the updated margin.
        shutter.layoutParams = layoutParams
        // Returning CONSUMED stops these insets from being dispatched to child views.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Kind 7 cancels the OkHttp call. Any other kind cancels the ScheduledFuture with
     * mayInterruptIfRunning false, so a run already in progress finishes.
     */
    override fun cancel() {
        when (kind) {
            7 -> {
                (target as RealCall).cancel()
            }
            else -> {
                (target as ScheduledFuture<*>).cancel(false)
            }
        }
    }

    /**
     * Converts an audio device event into the session's local audio state and reason. Only
     * ordinals 2, 3, 5 and 7 map to a state. Every other ordinal leaves the session unchanged,
     * because evt stays null.
     */
    fun applyState(state: StateBox) {
        val engine: RtcSession = (target as AudioEventSource).session
        val event = state.value as AudioDeviceEvent
        val failure = state.extra as ErrorReason?
        val hasMicPermission = engine.appContext.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
        val isInitialized = SessionRegistry.started.get()
        // This is null when the registry has not started. At 321, null and true both yield
        // OCCUPIED_BY_OTHER_APP, and only a started registry with state 0 or less yields INTERNAL.
        val isRegistered = if (isInitialized) SessionRegistry.state > 0 else null
        val captureState = engine.localAudioState
        val errorReason = engine.localAudioReason
        var evt: Pair<LocalAudioState, LocalAudioReason>? = null
        when (event.ordinal) {
            2 -> {
                // Recovery applies only while capture is UNAVAILABLE for a reason other than
                // NOT_PUBLISHING. A session that is already NORMAL, or one unavailable because it
                // is not publishing, stays as it is.
                if (captureState == LocalAudioState.UNAVAILABLE && errorReason != LocalAudioReason.NOT_PUBLISHING) {
                    evt = Pair(LocalAudioState.NORMAL, LocalAudioReason.RECOVERED)
                }
            }
            3 -> {
                val hs = if (isRegistered == false) LocalAudioReason.INTERNAL else LocalAudioReason.OCCUPIED_BY_OTHER_APP
                evt = Pair(LocalAudioState.UNAVAILABLE, hs)
            }
            5 -> {
                evt = Pair(LocalAudioState.UNAVAILABLE, LocalAudioReason.NO_PERMISSION)
            }
            7 -> {
                // The order of these checks matters. Without RECORD_AUDIO the reason is always
                // NO_PERMISSION, even if the failure reports DEVICE_UNAVAILABLE.
                val hs = when {
                    !hasMicPermission -> LocalAudioReason.NO_PERMISSION
                    failure == ErrorReason.DEVICE_UNAVAILABLE -> LocalAudioReason.OCCUPIED_BY_OTHER_APP
                    else -> LocalAudioReason.INTERNAL
                }
                evt = Pair(LocalAudioState.UNAVAILABLE, hs)
            }
        }
        // setLocalAudioState runs at most once per event, and only when an event mapped to a
        // state.
        if (evt != null) {
            engine.setLocalAudioState(evt.first, evt.second)
        }
    }

    /**
     * Applies capture rotation, then runs the pipeline's processor and observer stages. It returns
     * a new frame when the rotation changed and null when the original frame should be used
     * unchanged.
     */
    fun transformFrame(frame: VideoFrame): VideoFrame? {
        var videoFrame = frame
        val client = target as WhipClient
        // The pending capture type is never instantiated, so any value fails the cast
        if (client.pendingCapture.getAndSet(null) != null) {
            throw ClassCastException()
        }
        val pipeline = client.pipeline
        val rotation = frame.rotation
        val isCameraCapturer = client.screenSource == null && client.videoCapturer is CameraVideoCapturer
        val targetRotation: Int
        // Rotation is recomputed only for camera capture with no screen source, and only when the
        // policy is not PRESERVE_SOURCE. Every other case keeps the frame's own rotation,
        // normalized.
        if (client.rotationPolicy != SourcePolicy.PRESERVE_SOURCE && isCameraCapturer) {
            val cameraName = client.cameraName
            if (cameraName == null) {
                targetRotation = RotationMath.normalize(rotation)
            } else {
                val enumerator = client.cameraEnumerator
                if (enumerator == null) {
                    targetRotation = RotationMath.normalize(rotation)
                } else {
                    val facing = enumerator.isFrontFacing(cameraName)
                    val sensorRotation = client.sensorOrientation(cameraName, facing)
                    if (sensorRotation != null) {
                        // The config orientation ordinal becomes device degrees: 0 gives 0, 1 and
                        // 2 give 270, and 3 gives 90. Any other ordinal throws.
                        val deviceDegrees = when (client.config.orientation.ordinal) {
                            0 -> 0
                            1, 2 -> 270
                            3 -> 90
                            else -> throw TypedException(false)
                        }
                        // Back cameras add the complement of the device angle, and front cameras
                        // add it directly. For example, a back sensor at 90 with ordinal 3 gives
                        // 90 + 270 = 360, while a front sensor at 270 with ordinal 1 gives 540,
                        // both before normalization.
                        targetRotation = RotationMath.normalize(
                            sensorRotation + if (!facing) (360 - deviceDegrees) % 360 else deviceDegrees
                        )
                    } else {
                        // Without a known sensor orientation, the frame's rotation is kept.
                        targetRotation = RotationMath.normalize(rotation)
                    }
                }
            }
        } else {
            targetRotation = RotationMath.normalize(rotation)
        }
        if (targetRotation != frame.rotation) {
            // retain adds a buffer reference for the new frame, which shares the original buffer.
            // The returned frame therefore holds a reference of its own.
            frame.retain()
            videoFrame = VideoFrame(frame.buffer, targetRotation, frame.timestampNs)
        }
        // When the pipeline has no stages at all, only the rotation result is returned, and all
        // filtering and buffer work is skipped.
        if (pipeline.orderedProcessors.isEmpty() && pipeline.cpuProcessors.isEmpty() && pipeline.textureObservers.isEmpty() && pipeline.cpuObservers.isEmpty()) {
            if (videoFrame !== frame) {
                return videoFrame
            }
            return null
        }
        val orderedProcessors = ArrayList<Any?>()
        val orderedIterator = pipeline.orderedProcessors.iterator()
        if (orderedIterator.hasNext()) {
            throw androidx.datastore.preferences.protobuf.f_2.j(orderedIterator)
        }
        val collectedIterator = orderedProcessors.iterator()
        if (collectedIterator.hasNext()) {
            throw androidx.datastore.preferences.protobuf.f_2.j(collectedIterator)
        }
        // Only null entries pass: any real element fails the cast to the stripped processor types
        val textureProcessors = ArrayList<Any?>()
        for (processor in pipeline.textureProcessors) {
            if (processor != null) {
                throw ClassCastException()
            }
            // An entry is kept only when WhipClient.probeMethod confirms the named callback
            // signature on the given interface; the same test is applied to each of the four
            // lists.
            if (WhipClient.probeMethod(Marker::class.java, "processTexture", arrayOf<Class<*>>(TextureFrame::class.java, Int::class.javaPrimitiveType!!))) {
                textureProcessors.add(processor)
            }
        }
        val cpuCandidates = ArrayList<Any?>()
        for (processor in pipeline.cpuProcessors) {
            if (processor != null) {
                throw ClassCastException()
            }
            if (WhipClient.probeMethod(Marker::class.java, "processCpu", arrayOf<Class<*>>(FrameHandle::class.java))) {
                cpuCandidates.add(processor)
            }
        }
        val cpuProcessors = CollectionUtils.select(cpuCandidates, 0)
        val textureObservers = ArrayList<Any?>()
        for (observer in pipeline.textureObservers) {
            if (observer != null) {
                throw ClassCastException()
            }
            if (WhipClient.probeMethod(VideoFrameObserver::class.java, "onTextureFrame", arrayOf<Class<*>>(TextureFrame::class.java))) {
                textureObservers.add(observer)
            }
        }
        val cpuObservers = ArrayList<Any?>()
        for (observer in pipeline.cpuObservers) {
            if (observer != null) {
                throw ClassCastException()
            }
            if (WhipClient.probeMethod(VideoFrameObserver::class.java, "onFrame", arrayOf<Class<*>>(FrameHandle::class.java))) {
                cpuObservers.add(observer)
            }
        }
        // The stage work runs only when at least one filtered list is non-empty. Otherwise control
        // falls through to the rotation-only return at 548.
        if (textureProcessors.isNotEmpty() || cpuProcessors.isNotEmpty() || textureObservers.isNotEmpty() || cpuObservers.isNotEmpty()) {
            val buffer = videoFrame.buffer
            val textureBuffer = buffer as? VideoFrame.TextureBuffer
            val bufferImpl = textureBuffer as? TextureBufferImpl
            // The texture stage runs if there are texture processors or texture observers, and the
            // CPU stage if there are CPU processors or CPU observers. Both stages can run on the
            // same frame.
            val textureStage = !(textureProcessors.isEmpty() && textureObservers.isEmpty())
            val cpuStage = cpuProcessors.isNotEmpty() || cpuObservers.isNotEmpty()
            CollectionUtils.inspect(textureProcessors)
            textureBuffer?.width
            textureBuffer?.height
            var conversion: TextureFrameConverter.Conversion?
            if (textureStage) {
                // Frames without a texture buffer get no conversion and continue to the CPU stage
                // if it is active.
                if (textureBuffer == null) {
                    // The flag is set after the first warning, so later frames skip it and the log
                    // is not flooded at frame rate.
                    if (!client.warnedNoTexture) {
                        WhipHelper.logWarn(
                            "WhipClient",
                            "WHIP texture processing requires texture-backed frames; current buffer is "
                                + videoFrame.buffer.javaClass.simpleName + ". Falling back to CPU path."
                        )
                        client.warnedNoTexture = true
                    }
                    conversion = null
                } else if (bufferImpl != null) {
                    // The converter is created on first use and cached on the client, so later
                    // frames reuse the same instance.
                    var converter = client.textureConverter
                    if (converter == null) {
                        converter = TextureFrameConverter("WhipClient-capture")
                        client.textureConverter = converter
                    }
                    val converted = converter.convert(textureBuffer)
                    // A conversion is kept only if it carries a transform or a release. Otherwise
                    // it stays null and nothing is closed at 521 or 542.
                    conversion = if (converted.transform == null && converted.release == null) null else converted
                    val processorIterator = textureProcessors.iterator()
                    if (processorIterator.hasNext()) {
                        throw androidx.datastore.preferences.protobuf.f_2.j(processorIterator)
                    }
                    if (textureObservers.isNotEmpty()) {
                        videoFrame.timestampNs
                        for (observer in textureObservers) {
                            if (observer != null) {
                                throw ClassCastException()
                            }
                            try {
                                throw NullPointerException()
                            } catch (e: Throwable) {
                                Logs.warnWithPrefix("WHIP texture observer threw: ", e.message, "WhipClient")
                            }
                        }
                    }
                } else {
                    // TextureBuffer types other than TextureBufferImpl get the same one-time
                    // warning under a separate flag and no conversion.
                    if (!client.warnedNoTextureImpl) {
                        WhipHelper.logWarn(
                            "WhipClient",
                            "WHIP texture processing requires TextureBufferImpl metadata; current buffer is "
                                + textureBuffer.javaClass.simpleName + ". Falling back to CPU path."
                        )
                        client.warnedNoTextureImpl = true
                    }
                    conversion = null
                }
            } else {
                conversion = null
            }
            if (cpuStage) {
                // The CPU stage is the only branch that warns about texture frames, because toI420
                // on a TextureBufferImpl forces a texture-to-CPU copy.
                if (bufferImpl != null && !client.warnedCpuStage) {
                    val processorNames = cpuProcessors.joinToString { it?.javaClass?.simpleName.orEmpty() }
                    val observerNames = cpuObservers.joinToString { it?.javaClass?.simpleName.orEmpty() }
                    WhipHelper.logWarn(
                        "WhipClient",
                        "WHIP capture CPU stage active on texture-backed frames. processors=" + cpuProcessors.size
                            + "[" + processorNames + "], observers=" + cpuObservers.size + "[" + observerNames
                            + "]. This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers/processors unless CPU access is required."
                    )
                    client.warnedCpuStage = true
                }
                var buffer2: VideoFrame.I420Buffer? = null
                // A failing toI420 is swallowed, leaving buffer2 null, and the frame then skips
                // the CPU stage at 520.
                try {
                    buffer2 = videoFrame.buffer.toI420()
                } catch (e: Throwable) {
                }
                val frameHandle = if (buffer2 == null) {
                    null
                } else {
                    FrameHandle(I420Frame(buffer2), videoFrame.rotation, videoFrame.timestampNs, null)
                }
                if (frameHandle == null) {
                    // When no CPU frame exists, the conversion still has to be closed before
                    // returning the rotation result.
                    conversion?.close()
                    if (videoFrame === frame) {
                        return null
                    }
                    return videoFrame
                }
                // The finally block releases the I420 handle even if a processor or observer
                // throws.
                try {
                    if (cpuProcessors.isNotEmpty()) {
                        val processorIterator = cpuProcessors.iterator()
                        if (processorIterator.hasNext()) {
                            processorIterator.next()!!.javaClass
                            throw ClassCastException()
                        }
                    }
                    if (cpuObservers.isNotEmpty()) {
                        // CPU observers are notified through RtcCallCore with the filtered list.
                        RtcCallCore.notifyFrameObservers(cpuObservers)
                    }
                } finally {
                    frameHandle.release()
                }
            }
            // The texture conversion is closed only after both stages have finished with the
            // frame.
            conversion?.close()
            if (videoFrame !== frame) {
                return videoFrame
            }
            return null
        }
        if (videoFrame !== frame) {
            return videoFrame
        }
        return null
    }

    /**
     * On success the task result is passed on. On failure the callback receives null and the
     * exception is not forwarded, so a failure looks the same as a successful null result.
     */
    override fun onComplete(task: Task<Any?>) {
        val callback = target as ResultCallback
        if (task.isSuccessful) {
            callback.invoke(task.result)
        } else {
            if (task.exception != null) {
                task.exception
            }
            callback.invoke(null)
        }
    }

    /**
     * Forwards each frame timestamp to the mixer, together with whether that frame came from
     * capture.
     */
    override fun onFrame(timestamp: Long, fromCapture: Boolean) {
        (target as SellyAudioMixer).recordCaptureOrigin(timestamp, fromCapture)
    }

    /**
     * Selects an RTC backend by name and replies with a list. Success is [null].
     * RtcVendorException gives [vendor, message, null], and any other throwable gives [class name,
     * toString, cause plus stack trace].
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val api = target as CountdownState
        // These casts sit outside the try block. A message that is not a list, or whose first
        // element is not a String, throws here and no reply is sent.
        val args = message as List<*>
        val name = args[0] as String
        val wrapped: List<Any?> = try {
            api.selectBackend(name)
            listOf<Any?>(null)
        } catch (th: Throwable) {
            if (th is RtcVendorException) {
                listOf(th.vendor, th.message, null)
            } else {
                listOf(
                    th.javaClass.simpleName,
                    th.toString(),
                    "Cause: " + th.cause + ", Stacktrace: " + Log.getStackTraceString(th)
                )
            }
        }
        reply.reply(wrapped)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            1 -> {
                // Kind 1 serves SIM queries through the activity that the adapter delegates to.
                val context: Context = (target as DelegatingAdapter).delegate as MainActivity
                val method = call.method
                if (method == "getSimCountry") {
                    // The SIM country ISO is upper-cased with Locale.ROOT, so "us" becomes "US".
                    // An empty code, a missing manager or any exception all produce null.
                    val simCountry: String? = try {
                        val telephonyManager = context.getSystemService(TelephonyManager::class.java)
                        telephonyManager?.simCountryIso?.uppercase(Locale.ROOT)
                            ?.takeIf { it.isNotEmpty() }
                    } catch (exc: Exception) {
                        exc.message
                        null
                    }
                    result.success(simCountry)
                } else if (method == "getPhoneNumbers") {
                    // Both phone permissions must be granted (0 is PERMISSION_GRANTED). Otherwise
                    // the reply is an empty list.
                    val canReadPhoneState =
                        ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0
                    val canReadPhoneNumbers =
                        ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_NUMBERS") == 0
                    var phoneNumbers: List<String> = emptyList()
                    if (canReadPhoneState && canReadPhoneNumbers) {
                        try {
                            val subscriptionManager =
                                context.getSystemService(SubscriptionManager::class.java)
                            val subscriptions: List<SubscriptionInfo>? =
                                subscriptionManager?.activeSubscriptionInfoList
                            if (subscriptions != null && subscriptions.isNotEmpty()) {
                                val telephonyManager = context.getSystemService(TelephonyManager::class.java)
                                val destination = ArrayList<String>()
                                for (info in subscriptions) {
                                    // At most 8 numbers are collected. Subscriptions whose trimmed
                                    // line1Number is null or empty are skipped and do not count
                                    // toward the limit.
                                    if (destination.size >= 8) {
                                        break
                                    }
                                    val manager = telephonyManager?.createForSubscriptionId(info.subscriptionId)
                                    val line1Number = manager?.line1Number?.trim()
                                    if (!line1Number.isNullOrEmpty()) {
                                        destination.add(line1Number)
                                    }
                                }
                                destination.toString()
                                // phoneNumbers is assigned only after the loop, so an exception
                                // part-way through discards partial results and the reply is an
                                // empty list.
                                phoneNumbers = destination
                            }
                        } catch (exc: Exception) {
                            exc.message
                        }
                    }
                    result.success(phoneNumbers)
                } else {
                    result.notImplemented()
                }
            }

            2 -> {
                // Kind 2 controls the speech recorder. Both flags are atomic values shared with
                // the start and stop threads.
                val bridge = target as SpeechRecorder
                // SpeechRecorder keeps the pause flag as stopping; cancel and failed starts clear it.
                val isPaused = bridge.stopping
                val isRecording = bridge.recording
                val method = call.method
                when (method) {
                    "cancel" -> {
                        bridge.cancel(result)
                    }

                    "resume" -> {
                        // Resume acts only on a paused, active recording. If startRecording()
                        // throws, the session stays paused and the call reports the error.
                        if (isRecording.get() && isPaused.get()) {
                            try {
                                // With no AudioRecord present the call does nothing, yet the flag
                                // is still cleared and success is returned.
                                bridge.audioRecord?.startRecording()
                                isPaused.set(false)
                            } catch (th: Throwable) {
                                result.error("RESUME_FAILED", th.message, null)
                                return
                            }
                        }
                        result.success(null)
                    }

                    "stop" -> {
                        // Stop needs both an active recording and an output file. Otherwise it
                        // reports success without doing anything.
                        val outputFile = bridge.outputFile
                        if (isRecording.get() && outputFile != null) {
                            // Both flags are cleared before the worker thread starts, so a
                            // repeated stop replies success at once. The thread answers this call
                            // later through result.
                            isRecording.set(false)
                            isPaused.set(false)
                            Thread(RecordingTask(bridge, outputFile, result, 1), "SpeechRecorderBridgeStop").start()
                            return
                        }
                        result.success(null)
                    }

                    "pause" -> {
                        if (isRecording.get() && !isPaused.get()) {
                            // The flag is set before stop so the recorder is already paused if
                            // stop throws. Stop errors are ignored and the call still succeeds.
                            isPaused.set(true)
                            try {
                                bridge.audioRecord?.stop()
                            } catch (th: Throwable) {
                            }
                        }
                        result.success(null)
                    }

                    "start" -> {
                        // Checked first, so a second start during recording fails even if
                        // arguments or permission are also bad.
                        if (isRecording.get()) {
                            result.error(
                                "ALREADY_RECORDING",
                                "Speech recorder is already recording",
                                null
                            )
                        } else if (ContextCompat.checkSelfPermission(
                                bridge.context,
                                "android.permission.RECORD_AUDIO"
                            ) != 0
                        ) {
                            result.error(
                                "NO_PERMISSION",
                                "RECORD_AUDIO permission is not granted",
                                null
                            )
                        } else {
                            val outputPath = call.argument<String>("path")
                            if (outputPath == null || outputPath.isBlank()) {
                                result.error("BAD_ARGS", "Missing recorder output path", null)
                            } else {
                                // Defaults are 44100 Hz and one channel. Any channel count other
                                // than 1 selects the stereo mask.
                                bridge.sampleRate = call.argument<Int>("sampleRate") ?: 44100
                                bridge.channels = call.argument<Int>("channels") ?: 1
                                val interval = call.argument<Int>("progressIntervalMs") ?: 50
                                // The progress interval is at least 16 ms, so a requested 10
                                // becomes 16.
                                bridge.intervalMs = (if (interval < 16) 16 else interval).toLong()
                                val channelMask =
                                    if (bridge.channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
                                val minBufferSize = AudioRecord.getMinBufferSize(
                                    bridge.sampleRate,
                                    channelMask,
                                    AudioFormat.ENCODING_PCM_16BIT
                                )
                                // getMinBufferSize returns 0 or less for unsupported parameter
                                // combinations. That value is passed back as the error details.
                                if (minBufferSize <= 0) {
                                    result.error(
                                        "BAD_BUFFER_SIZE",
                                        "Invalid AudioRecord buffer size",
                                        minBufferSize
                                    )
                                } else {
                                    // The buffer must hold at least 100 ms of 16-bit PCM. At 44100
                                    // Hz mono that is 44100 / 10 * 1 * 2 = 8820 bytes, unless the
                                    // platform minimum is larger.
                                    val bufferSize =
                                        Math.max(
                                            minBufferSize,
                                            bridge.sampleRate / 10 * bridge.channels * 2
                                        )
                                    // The flags are set before the thread starts, so a start that
                                    // arrives during setup already sees recording and fails with
                                    // ALREADY_RECORDING.
                                    isRecording.set(true)
                                    isPaused.set(false)
                                    Thread(BackgroundTask(bridge, channelMask, bufferSize, outputPath, result), "SpeechRecorderBridgeStart").start()
                                }
                            }
                        }
                    }

                    else -> result.notImplemented()
                }
            }

            3 -> {
                val bridge = target as QoeBridge
                val method = call.method
                if (method == "replayPending") {
                    // The settings callback is optional. replayPending succeeds even when none is
                    // set, and clear always succeeds without touching the bridge.
                    bridge.settings?.invoke()
                    result.success(null)
                } else if (method == "clear") {
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }

            else -> {
                // Any other kind drives the live stream view. A disposed view rejects every method
                // with view_disposed before the name is even checked.
                val streamView = target as LiveStreamPlatformView
                if (streamView.disposed) {
                    result.error("view_disposed", "Live stream view is disposed.", null)
                    return
                } else {
                    if (call.method == "setCountdownOverlay") {
                        result.success(setCountdownOverlay(streamView, call))
                    } else {
                        if (call.method != "setViewport") {
                            result.notImplemented()
                            return
                        }
                        val viewportArgs = call.arguments as? Map<*, *>
                        if (viewportArgs == null) {
                            result.error(
                                "invalid_viewport",
                                "Live stream viewport parameters are missing.",
                                null
                            )
                        } else {
                            // The old scale is captured first so the animation decision at 797 can
                            // compare old and new.
                            val previousScale = streamView.scale
                            // The current values are passed as the fallback for each key, so keys
                            // missing from the map leave those settings as they were.
                            streamView.contentHeight =
                                MapArgs.readDouble("contentHeight", viewportArgs, streamView.contentHeight)
                            streamView.scale =
                                MapArgs.readDouble("scale", viewportArgs, streamView.scale)
                                    .takeIf { it > 0.0 } ?: streamView.scale
                            streamView.alignmentX =
                                MapArgs.readDouble("alignmentX", viewportArgs, streamView.alignmentX)
                            streamView.alignmentY =
                                MapArgs.readDouble("alignmentY", viewportArgs, streamView.alignmentY)
                            // A negative duration is clamped to 0, and fractions of a millisecond
                            // are dropped by toLong.
                            val durationMs =
                                MapArgs.readDouble("durationMs", viewportArgs, 0.0)
                                    .coerceAtLeast(0.0)
                                    .toLong()
                            streamView.applyViewport(
                                durationMs,
                                abs(previousScale - streamView.scale) > 0.001 && durationMs > 0L
                            )
                            result.success(null)
                        }
                        return
                    }
                }
            }
        }
    }

    /**
     * Applies a countdown config to the overlay and returns whether the countdown is running. Null
     * arguments, an invalid config or an unusable font reset the overlay and return false.
     */
    private fun setCountdownOverlay(view: LiveStreamPlatformView, call: MethodCall): Boolean {
        val countdownView = view.countdownView
        val arguments = call.arguments
        val timerState = countdownView.timerState
        val density = countdownView.density
        // A disposed overlay is left untouched and reports false.
        if (countdownView.disposed) {
            return false
        }
        if (arguments == null) {
            countdownView.reset()
            return false
        }
        val pairs = arguments as? Map<*, *>
        val config = if (pairs == null) null else parseCountdownConfig(pairs)
        if (config == null) {
            countdownView.reset()
            return false
        }
        val family = config.fontFamily
        val typeface: Typeface = if (family == null) Typeface.DEFAULT else Typeface.create(family, 0)
        // An unknown family falls back to the default face; treat that as invalid unless it was asked for
        val rebuiltTypeface: Typeface? =
            if (family != null && typeface == Typeface.DEFAULT && family != "sans-serif") {
                null
            } else {
                // The face is rebuilt at weight 600, upright, from the chosen family.
                Typeface.create(typeface, 600, false)
            }
        if (rebuiltTypeface == null) {
            countdownView.reset()
            return false
        }
        // An equal config only refreshes the running state and keeps the current typeface, layout
        // and timing.
        if (timerState.value == config) {
            countdownView.updateRunning()
            return countdownView.running
        }
        countdownView.timerTypeface = rebuiltTypeface
        val now = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        val previousConfig = timerState.value as LiveCountdownConfig?
        val sameCountdown = previousConfig != null &&
            previousConfig.deadlineEpochMs == config.deadlineEpochMs &&
            previousConfig.totalSeconds == config.totalSeconds
        timerState.value = config
        if (!sameCountdown) {
            timerState.extra = null
        }
        if (timerState.extra as Double? == null) {
            // The anchor is the elapsedRealtime value at which the deadline falls, so later
            // wall-clock changes do not shift it. A deadline 30000 ms ahead gives nowElapsed +
            // 30000, and a past deadline gives nowElapsed.
            timerState.extra = Math.max(0.0, config.deadlineEpochMs.toDouble() - now) + nowElapsed
        }
        val densityScale = density.toDouble()
        // Sizes are in density-independent units. A size of 48 at density 2.75 becomes 132 px, and
        // anything that rounds below 1 is raised to 1.
        var sizePx = (config.size * densityScale).roundToInt()
        if (sizePx < 1) {
            sizePx = 1
        }
        val layout = FrameLayout.LayoutParams(sizePx, sizePx, Gravity.BOTTOM or Gravity.LEFT)
        layout.leftMargin = (config.left * densityScale).roundToInt()
        layout.bottomMargin = (config.bottom * densityScale).roundToInt()
        countdownView.layoutParams = layout
        // Stopping the timer before updateRunning lets it restart from the new config and anchor.
        countdownView.stopTimer()
        countdownView.updateRunning()
        countdownView.invalidate()
        return countdownView.running
    }

    /**
     * Every numeric field is required, and null is returned as soon as one is missing or out of
     * range. totalSeconds, textScale and size must be positive, innerSize must be at most size,
     * and strokeWidth must be below size.
     */
    private fun parseCountdownConfig(arguments: Map<*, *>): LiveCountdownConfig? {
        val deadline = MapValues.doubleOrNull("deadlineEpochMs", arguments) ?: return null
        val totalSeconds = MapValues.doubleOrNull("totalSeconds", arguments)?.takeIf { it > 0.0 } ?: return null
        val textScale = MapValues.doubleOrNull("textScale", arguments)?.takeIf { it > 0.0 } ?: return null
        val left = MapValues.doubleOrNull("left", arguments) ?: return null
        val bottom = MapValues.doubleOrNull("bottom", arguments) ?: return null
        val size = MapValues.doubleOrNull("size", arguments)?.takeIf { it > 0.0 } ?: return null
        val innerSize = MapValues.doubleOrNull("innerSize", arguments)?.takeIf { it > 0.0 && it <= size } ?: return null
        val strokeWidth = MapValues.doubleOrNull("strokeWidth", arguments)?.takeIf { it > 0.0 && it < size } ?: return null
        val colorKeys = listOf(
            "color",
            "warningColor",
            "stoppedColor",
            "outerBackgroundColor",
            "innerBackgroundColor",
            "warningBackgroundColor",
            "stoppedBackgroundColor"
        )
        val colors = ArrayList<Any>(colorKeys.size)
        for (key in colorKeys) {
            // Each color key must be a finite number.
            val number = arguments[key] as? Number
            if (number == null || !number.toDouble().isFinite()) {
                return null
            }
            // Colors pass through Long before Int, so an ARGB value sent as 4278190080
            // (0xFF000000) wraps to the signed int -16777216.
            colors.add(number.toLong().toInt())
        }
        val fontFamily = arguments["fontFamily"]
        // fontFamily is optional, but if it is present it must be a non-blank String.
        if (fontFamily != null && (fontFamily !is String || fontFamily.isBlank())) {
            return null
        }
        return LiveCountdownConfig(
            deadline.toLong(),
            totalSeconds,
            textScale,
            fontFamily as? String,
            colors,
            left,
            bottom,
            size,
            innerSize,
            strokeWidth
        )
    }

    override fun onSuccess(result: Any?) {
        // Kinds 15, 16, 17, 23 and 24 treat target as a one-argument function. Kind 27 and every
        // other kind cast target to a different type.
        when (kind) {
            15 -> {
                // CredentialProviderPlayServicesImpl's own success lambda: it hands the result to its Function1.
                @Suppress("UNCHECKED_CAST")
                (target as (Any?) -> Unit).invoke(result)
            }

            16 -> {
                // CredentialProviderPlayServicesImpl's own success lambda: it hands the result to its Function1.
                @Suppress("UNCHECKED_CAST")
                (target as (Any?) -> Unit).invoke(result)
            }

            17 -> {
                // CredentialProviderPlayServicesImpl's own success lambda: it hands the result to its Function1.
                @Suppress("UNCHECKED_CAST")
                (target as (Any?) -> Unit).invoke(result)
            }

            23 -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Any?) -> Unit).invoke(result)
            }

            24 -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Any?) -> Unit).invoke(result)
            }

            27 -> {
                (target as com.pedro.encoder.input.video.c_2)
                    .invoke(result)
            }

            else -> {
                (target as com.pedro.encoder.input.video.c_2)
                    .invoke(result)
            }
        }
    }

    override fun run(view: View): Boolean {
        // target must be an array of classes, and it is passed along with the visited view.
        return ViewUtils.a(target as Array<Class<*>>, view)
    }

    override fun test(candidate: Any): Boolean {
        val key = target as FilterKey
        // The candidate must be a FilterEntry, or the cast throws. The match depends on how
        // FilterEntry's equals treats a FilterKey.
        return (candidate as FilterEntry).equals(key)
    }
}
