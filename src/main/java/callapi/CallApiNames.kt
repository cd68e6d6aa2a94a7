package callapi

/** The call screen's names for the rtc_sdk Pigeon types it draws. */
typealias CallState = app.channel2.ResolvedLayout
typealias CallButtonLabels = app.channel2.CallButtonLabels
typealias DisplayMode = app.channel2.ToneKind
typealias PresentationContext = app.channel2.GradeKind
typealias SlotRole = app.channel2.BandKind
typealias SlotShape = app.channel2.TrendKind
typealias SnapMode = app.channel2.FocusKind
