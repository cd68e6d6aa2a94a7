package app.webrtc.capture

import app.rtc3.DeclareOutcome

/** Thrown by MediaController.declare when the video source declaration did not complete. */
class VideoSourceException(val outcome: DeclareOutcome) :
    IllegalStateException("RTC video source declaration did not complete: $outcome")
