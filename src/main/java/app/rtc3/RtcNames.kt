package app.rtc3

// The names the UU session plugin and its start check give the frame status, the error reason and
// the audio management mode, and the log channel its config client writes to.
typealias EntryStatus = StatusCode
typealias ErrorCode = ErrorReason
typealias AudioMode = AudioManagementMode
typealias StartError = ErrorReason
typealias LogThread = LogChannel

// AudioRouteManager's names for its device callback and its communication-device listener.
typealias AudioDeviceChangeCallback = AudioDeviceCallbackImpl
typealias CommunicationDeviceListener = AudioDeviceChangeListener

// The video processing stage (processTexture/processCpu, stripped to [Marker]) and its frame
// observer, as the WHIP capture's GL callback targets name them.
typealias VideoProcessing = Marker
typealias VideoFrameProcessingObserver = observer.VideoFrameObserver

// A WHIP source controller as the camera start gate names it: the grant of one capture claim,
// consumed once the controller stopped, with the source type as its mode and the external
// capturer it hands off to; the client's pending grant is its screen source.
typealias CaptureGrant = VideoSourceController2
internal typealias CameraStartAction = CaptureStartAction
val CaptureGrant.consumed get() = stopped
val CaptureGrant.mode get() = sourceType
val CaptureGrant.handoff get() = externalCapturer
var WhipClient.pendingGrant: CaptureGrant?
    get() = screenSource
    set(value) { screenSource = value }

/** The release side of the gate: frees the client's pending grant after a successful stop. */
fun CameraStartGate(client: WhipClient, grant: CaptureGrant, callback: (Boolean) -> Unit) = GrantCompletion(client, grant, callback)
