package app.rtc3

// The names the UU session plugin and its start check give the frame status, the error reason and
// the audio management mode, and the log channel its config client writes to.
typealias EntryStatus = StatusCode
typealias ErrorCode = ErrorReason
typealias AudioMode = AudioManagementMode
typealias StartError = ErrorReason
typealias LogThread = LogChannel
