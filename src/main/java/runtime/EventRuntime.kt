package runtime

import clock.UptimeClock
import common.WallClock
import javax.inject.Provider

/** The event runtime: its clocks, settings, uploader, and the provider of its start-up work. */
class EventRuntime(
    @JvmField val wallClock: WallClock,
    @JvmField val uptimeClock: UptimeClock,
    @JvmField val config: RuntimeConfig,
    @JvmField val uploader: Uploader,
    @JvmField val initializer: Provider<*>,
)
