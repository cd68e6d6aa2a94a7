package analyticsevents

import androidx.media3.exoplayer.analytics.AnalyticsListener

/** The analytics events of one player iteration with their times (media3's AnalyticsListener.Events). */
typealias AnalyticsEvents = AnalyticsListener.Events
