package callscreen

/** The call screen's names for the call classes it posts and the pictures it loads. */
typealias CallIdTask = app.call.ui.CallEventAction
typealias CallScreenCallback = app.call.ui.CallScreenHostCallback
typealias ProcessLocalStore = app.call.ui.PhaseKind
