package analytics

import androidx.media3.exoplayer.analytics.AnalyticsListener

/** When and where in the playlist an analytics event happened (media3's AnalyticsListener.EventTime). */
typealias AnalyticsEventTime = AnalyticsListener.EventTime
