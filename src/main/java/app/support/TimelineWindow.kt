package app.support

import androidx.media3.common.Timeline

/** One window of a playlist timeline (media3's Timeline.Window). */
typealias TimelineWindow = Timeline.Window
