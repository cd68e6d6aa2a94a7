/*
 * Shares one Android audio route among several registered owners, each holding a policy lease and
 * optionally a UsageCounter control. activate, updateDefault and release change the owner map
 * under lock, recompute which control holds the route, and post refresh work to a dedicated looper
 * thread, where refreshRoute and restoreRoute run. The first refresh after the map goes from empty
 * to non-empty saves the system mode, speakerphone state and communication device. After the last
 * owner leaves, restoreRoute writes them back and retries when it only partly succeeds. A
 * generation counter makes a queued restore give up once a newer activation or release has moved
 * it on.
 */
package app.rtc3

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import app.audio2.AudioManagementState
import app.audio2.AudioRouteDevice
import app.audio2.Candidate
import app.audio2.UsageCounter
import java.util.concurrent.Executor
import logging.LogUtils
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.audio.SellyAudioDeviceModule

/**
 * A process-wide singleton, so every caller shares the owner map and the saved system route.
 */
object AudioRouteManager {
	/**
	 * Used as the delay for the single poll and for each delayed device retry in refreshRoute.
	 */
	private const val REFRESH_DELAY_MS = 200L

	/**
	 * Refresh, poll, retry and restore tasks are all posted here and run one at a time on this
	 * thread, and the device callback is registered with this handler too.
	 */
	val handler = Handler(HandlerThread("RtcAudioRoute").apply { start() }.looper)

	/**
	 * Guards owners, generation, activationPending and the id and sequence counters;
	 * updateRouteStates takes each control's own monitor while holding this lock.
	 */
	val lock = Any()

	init {
		Handler(Looper.getMainLooper())
	}

	/**
	 * Keyed by the handle returned from activate; insertion order does not decide the top owner,
	 * topOwner does.
	 */
	val owners = LinkedHashMap<Long, Owner>()
	/**
	 * Incremented when the map becomes non-empty and again when it empties. Example: release posts
	 * a restore tagged 4, then activate raises this to 5 before the restore runs, so that restore
	 * only closes its lease.
	 */
	var generation = 0L
	var callbackRegistered = false
	var commDeviceListener: CommunicationDeviceListener? = null
	/**
	 * Set while a poll is queued, so scheduleRefresh queues at most one at a time.
	 */
	var refreshScheduled = false

	/** [refreshScheduled] as the poll task (androidx h_2 kind 7) names it. */
	var scheduled: Boolean
		get() = refreshScheduled
		set(value) {
			refreshScheduled = value
		}

	/**
	 * Set by the first activate on an empty map and consumed by the next refreshRoute; it gates
	 * the capture of the system route.
	 */
	var activationPending = false

	/**
	 * The system route saved at the start of a cycle. On restore a null mode or speakerphone value
	 * is left unchanged, and a null device clears the communication device.
	 */
	var savedAudioMode: Int? = null
	var savedSpeakerphone: Boolean? = null
	var savedCommDevice: AudioDeviceInfo? = null
	/**
	 * Once a snapshot is taken or the mode is forced, restoreRoute touches the system route; when
	 * this and routeIncomplete are both false it leaves the route alone.
	 */
	var hasSavedRoute = false

	/**
	 * Set when a restore partly failed; it blocks a new snapshot of the half-restored route and
	 * makes the next restore try again.
	 */
	var routeIncomplete = false

	var audioManager: AudioManager? = null
	/**
	 * Handles start at 1. routeSeq is the tiebreaker and is raised on every activate and
	 * updateDefault.
	 */
	var ownerIdSeq = 1L
	var routeSeq = 1L
	var lastRouteVersion = -1L

	/**
	 * On API 31+ a communication device that is a sink wins; otherwise the first external output,
	 * else speaker or earpiece by the speakerphone flag. Example: no communication device and a
	 * wired headset present gives TYPE_WIRED_HEADSET even with speakerphone on. If getDevices
	 * throws, the speakerphone flag decides.
	 */
	fun currentOutputType(manager: AudioManager): Int {
		if (Build.VERSION.SDK_INT >= 31) {
			val device = manager.communicationDevice?.takeIf { it.isSink }
			if (device != null) return device.type
		}
		return runCatching { manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.isSink && isExternalOutput(it) } }
			.getOrNull()
			?.type ?: if (manager.isSpeakerphoneOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
	}

	/**
	 * Returns the handle for updateDefault and release. routeVersion becomes the priority, so a
	 * higher value takes the route from existing owners.
	 */
	fun activate(
		context: Context,
		tag: String,
		logPrefix: String,
		defaultToSpeaker: Boolean,
		routeVersion: Int,
		onRouteChanged: ((Int) -> Unit)?,
		control: UsageCounter?,
		actualOutput: (() -> AudioDeviceInfo?)?
	): Long = synchronized(lock) {
		// Fetched from the application context on first use and reused by every later call.
		if (audioManager == null) {
			audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		}
		// Only the first owner of a cycle starts a new generation and asks for a snapshot, which
		// also makes any restore still queued from the last release stale.
		if (owners.isEmpty()) {
			activationPending = true
			generation += 1
		}
		val ownerId = ownerIdSeq
		ownerIdSeq += 1
		// Each owner opens its own policy session. The lease is closed in release while other
		// owners remain; otherwise restoreRoute closes it.
		owners[ownerId] = Owner(
			policyLease = AudioManagementState.instance.openSession(),
			tag = tag,
			logPrefix = logPrefix,
			defaultToSpeaker = defaultToSpeaker,
			priority = routeVersion,
			sequence = routeSeq++,
			onRouteChanged = onRouteChanged,
			control = control,
			actualOutput = actualOutput
		)
		control?.start()
		// Holding flags are recomputed before the refresh is posted, so refreshRoute already sees
		// the new top owner's control state.
		updateRouteStates()
		postRouteUpdate("activate")
		scheduleRefresh()
		ownerId
	}

	/**
	 * Null or unknown handles are ignored. The owner is replaced by a copy with a fresh sequence,
	 * which makes it the newest among equal priorities. Any reference taken before the update then
	 * fails isOwnerActive.
	 */
	fun updateDefault(defaultToSpeaker: Boolean, handle: Long?) {
		handle ?: return
		synchronized(lock) {
			val owner = owners[handle] ?: return
			owners[handle] = Owner(
				policyLease = owner.policyLease,
				tag = owner.tag,
				logPrefix = owner.logPrefix,
				defaultToSpeaker = defaultToSpeaker,
				priority = owner.priority,
				sequence = routeSeq++,
				onRouteChanged = owner.onRouteChanged,
				control = owner.control,
				actualOutput = owner.actualOutput
			)
			updateRouteStates()
			postRouteUpdate("update_default")
		}
	}

	/**
	 * Null or unknown handles do nothing. Removing the last owner posts a restore tagged with the
	 * new generation, which later closes the lease. Otherwise the lease is closed here and the
	 * remaining owners get a refresh.
	 */
	fun release(handle: Long?) {
		handle ?: return
		synchronized(lock) {
			val owner = owners.remove(handle) ?: return
			// stop receives the current monotonic time in microseconds.
			owner.control?.stop(nowMicros())
			updateRouteStates()
			if (owners.isEmpty()) {
				generation += 1
				handler.post(RouteRetryTask(owner, generation, 0))
			} else {
				owner.policyLease.close()
				postRouteUpdate("release_${owner.logPrefix}")
			}
		}
	}

	@JvmStatic
	fun requestRouteRefresh(reason: String) {
		synchronized(lock) {
			// Requests that arrive after the last release find no owner and are dropped.
			if (owners.isEmpty()) return@synchronized
			postRouteUpdate(reason)
		}
	}

	/** A refresh after the communication device changed, posted to the route thread. */
	@JvmStatic
	fun refreshRoute() = requestRouteRefresh("communication_device_changed")

	fun postRouteUpdate(reason: String) {
		handler.post(ActionRunnable(reason))
	}

	/**
	 * Called under lock from activate. The posted task clears the flag and does not post itself
	 * again, so each call gives at most one poll, and only when some owner has a control.
	 */
	fun scheduleRefresh() {
		if (refreshScheduled) return
		if (owners.isEmpty() || owners.values.all { it.control == null }) return
		refreshScheduled = true
		handler.postDelayed({
			refreshScheduled = false
			requestRouteRefresh("audio_route_poll")
		}, REFRESH_DELAY_MS)
	}

	/** The poll's route refresh of the top owner; like every refresh it runs on [handler]'s thread. */
	fun processPending() = refreshRoute(0, "audio_route_poll")

	/** Run under [lock] after a poll: the owners' holding states follow the current top owner. */
	fun applyLocked() = updateRouteStates()

	/**
	 * Runs on the handler thread. It reads the top owner under lock, then calls AudioManager
	 * without the lock. There are three paths: when not SDK-managed it only reports the output;
	 * with a control it applies that control's mode; without one it picks a headset, then the
	 * default built-in output.
	 */
	fun refreshRoute(attempt: Int, reason: String) {
		val manager = audioManager ?: return
		val (owner, shouldCaptureSnapshot) = synchronized(lock) {
			// With no owners this returns from refreshRoute itself, not just from the lock block.
			val active = topOwner() ?: return
			val first = activationPending
			activationPending = false
			active to first
		}
		val currentVersion = AudioManagementState.instance.revision
		// A new policy revision discards the snapshot, so the next activation captures a fresh
		// one.
		if (lastRouteVersion != currentVersion) {
			// A new policy snapshot invalidates the previously saved system route
			savedAudioMode = null
			savedSpeakerphone = null
			savedCommDevice = null
			hasSavedRoute = false
			routeIncomplete = false
			lastRouteVersion = currentVersion
		}
		if (AudioManagementState.instance.isSdkManaged) {
			// Captured only when no snapshot exists and no restore is pending, so the saved route
			// is the one in place before this code changed it. Each field fails on its own and
			// stays null.
			if (shouldCaptureSnapshot && !hasSavedRoute && !routeIncomplete) {
				savedAudioMode = try {
					manager.mode
				} catch (e: Exception) {
					LogUtils.log("capture audio mode failed: ", e.message, "RtcAudioRouteManager")
					null
				}
				savedSpeakerphone = try {
					manager.isSpeakerphoneOn
				} catch (e: Exception) {
					LogUtils.log("capture speakerphone failed: ", e.message, "RtcAudioRouteManager")
					null
				}
				savedCommDevice = if (Build.VERSION.SDK_INT >= 31) {
					try {
						manager.communicationDevice
					} catch (e: Exception) {
						LogUtils.log("capture communication device failed: ", e.message, "RtcAudioRouteManager")
						null
					}
				} else null
				hasSavedRoute = true
			}
			// Registered once per cycle; restoreRoute removes both listeners and clears the flag.
			// The listener's executor runs it inline on whichever thread delivers the change.
			if (!callbackRegistered) {
				try {
					manager.registerAudioDeviceCallback(deviceCallback, handler)
					callbackRegistered = true
					if (Build.VERSION.SDK_INT >= 31 && commDeviceListener == null) {
						CommunicationDeviceListener().also { listener ->
							manager.addOnCommunicationDeviceChangedListener(
								Executor { it.run() },
								listener)
							commDeviceListener = listener
						}
					}
				} catch (e: Exception) {
					WhipHelper.logWarn(owner.tag, owner.logPrefix + " register audio device callback failed: " + e.message)
				}
			}
			// Also true when the mode was already MODE_IN_COMMUNICATION, since it means the mode
			// is in place. A device is only set when this is true.
			val modeChanged = try {
				if (manager.mode != AudioManager.MODE_IN_COMMUNICATION) manager.mode = AudioManager.MODE_IN_COMMUNICATION
				true
			} catch (e: Exception) {
				WhipHelper.logWarn(owner.tag, owner.logPrefix + " set communication mode failed: " + e.message)
				false
			}
			val control = owner.control
			if (control != null) {
				// Only the top owner's control applies its mode; other owners just report the
				// output type.
				val holding = isOwnerActive(owner)
				if (holding) {
					// Taken before the device query so it can be compared afterwards to spot a
					// change made meanwhile.
					val snapshot = control.snapshot()
					val mode = synchronized(control) { control.mode }
					val devices = runCatching {
						if (Build.VERSION.SDK_INT >= 31) {
							manager.availableCommunicationDevices.filter { it.isSink }
						} else {
							manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.isSink }
						}
					}.getOrNull()
					if (devices != null) {
						// On API 31+ the external flag comes from the headset test, before that
						// from the external test; entries with a non-positive id or type are
						// dropped.
						val candidates = devices.map { Candidate(AudioRouteDevice(it.id, it.type), if (Build.VERSION.SDK_INT >= 31) isHeadsetDevice(it) else isExternalOutput(it)) }.filter { it.device.id > 0 && it.device.type > 0 }
						// FOLLOW_SYSTEM example: earpiece, speaker and Bluetooth SCO gives SCO;
						// without SCO and with defaultToSpeaker it gives the speaker. SPEAKER and
						// EARPIECE accept only that exact type, else the target is null.
						val target = when (mode) {
							OutputMode.FOLLOW_SYSTEM -> candidates.firstOrNull { it.external } ?: candidates.firstOrNull { it.device.type == if (owner.defaultToSpeaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } ?: candidates.firstOrNull { it.device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || it.device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
							OutputMode.SPEAKER -> candidates.firstOrNull { it.device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
							OutputMode.EARPIECE -> candidates.firstOrNull { it.device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
						}?.device
						val device = devices.firstOrNull { target != null && it.id == target.id && it.type == target.type }
						nowMicros()
						val valid = synchronized(control) {
							// totalCount changes whenever updateRouteStates flips holding, so
							// equality with the snapshot version means no handover happened during
							// the query.
							!control.paused && control.activeCount > 0 && control.holding && control.totalCount == snapshot.version
						}
						// Only apply if this owner still holds the route and the control did not change meanwhile
						if (valid && isOwnerActive(owner) && control.snapshot() == snapshot) {
							// A missing target reports DEVICE_UNAVAILABLE. A device the system
							// refused, or a mode that could not be set, reports SYSTEM_REJECTED.
							if (device == null) {
								control.onError(RouteRejectReason.DEVICE_UNAVAILABLE)
							} else {
								val applied = if (modeChanged) {
									runCatching {
										if (Build.VERSION.SDK_INT >= 31) {
											// An already selected device with the same id and type
											// is not set again. Before API 31 the route is only
											// speakerphone: on for the speaker, off otherwise.
											val current = manager.communicationDevice
											(current != null && current.id == device.id && current.type == device.type) || manager.setCommunicationDevice(device)
										} else {
											manager.isSpeakerphoneOn = device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
											true
										}
									}.getOrDefault(false)
								} else false
								if (!applied) control.onError(RouteRejectReason.SYSTEM_REJECTED)
							}
							applyCommunicationRoute()
						}
					} else {
						// Reached when the device list could not be read at all.
						control.onError(RouteRejectReason.SYSTEM_REJECTED)
						applyCommunicationRoute()
					}
				}
				val outputType = currentOutputType(manager)
				owner.onRouteChanged?.invoke(outputType)
				// Forcing the mode means restoreRoute must later put the system route back.
				hasSavedRoute = hasSavedRoute || modeChanged
				return
			}
			val appliedCommunicationDevice = if (Build.VERSION.SDK_INT >= 31) {
				val sinks = try {
					manager.availableCommunicationDevices.filter { it.isSink }
				} catch (e: Exception) {
					WhipHelper.logWarn(owner.tag, owner.logPrefix + " query communication devices failed: " + e.message)
					null
				}
				// Prefer a headset, then the default built-in output, then the other built-in output
				val preferredDevice = sinks?.let { devices ->
					devices.firstOrNull { isHeadsetDevice(it) } ?: if (owner.defaultToSpeaker) {
						devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
					} else {
						devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
					}
				}
				// False when no sink exists or the query failed, which sends control to the
				// speakerphone fallback.
				preferredDevice != null && try {
					val current = manager.communicationDevice
					(current != null && current.id == preferredDevice.id && current.type == preferredDevice.type) || manager.setCommunicationDevice(preferredDevice)
				} catch (e: Exception) {
					WhipHelper.logWarn(owner.tag, owner.logPrefix + " set communication device failed: " + e.message)
					false
				}
			} else false
			// Speakerphone goes on only with defaultToSpeaker and no external output. Example:
			// defaultToSpeaker with a wired headset plugged in leaves it off.
			if (!appliedCommunicationDevice) {
				try {
					val speakerOn = if (owner.defaultToSpeaker) {
						val externalConnected = try {
							manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.isSink && isExternalOutput(it) }
						} catch (e: Exception) {
							false
						}
						!externalConnected
					} else false
					manager.isSpeakerphoneOn = speakerOn
				} catch (e: Exception) {
					WhipHelper.logWarn(owner.tag, owner.logPrefix + " set speakerphone failed: " + e.message)
				}
				// On API 31+ device selection is tried again 200 ms later, each time with the
				// attempt raised by one, up to attempt 5.
				if (Build.VERSION.SDK_INT >= 31 && attempt < 5) handler.postDelayed(RouteRefreshTask(attempt, reason), REFRESH_DELAY_MS)
			}
			hasSavedRoute = hasSavedRoute || modeChanged || appliedCommunicationDevice
			val outputType = currentOutputType(manager)
			owner.onRouteChanged?.invoke(outputType)
			val ownerCount = synchronized(lock) { owners.size }
			WhipHelper.logInfo(owner.tag, owner.logPrefix + " audio route refreshed: reason=" + reason + " defaultSpeaker=" + owner.defaultToSpeaker + " owners=" + ownerCount + " attempt=" + attempt)
			return
		}
		// When not SDK-managed the route is left alone and only the current output is reported.
		val outputType = currentOutputType(manager)
		owner.onRouteChanged?.invoke(outputType)
	}

	/**
	 * Finds the device actually in use: the communication device on API 31+, else a sink that
	 * every owner sharing the top control reports. It then checks the control's validity against
	 * it under the control's monitor.
	 */
	fun applyCommunicationRoute() {
		val manager = audioManager ?: return
		val (owner, actualOutputs) = synchronized(lock) {
			val controls = owners.values.mapNotNull { it.control }.toList()
			for (control in controls) {
				nowMicros()
				synchronized(control) {}
			}
			val active = topOwner() ?: return
			active.control ?: return
			// Owners are grouped by the same control instance, compared by identity.
			Pair(active, owners.values.filter { it.control === active.control }.map { it.actualOutput })
		}
		val control = owner.control ?: return
		val snapshot = control.snapshot()
		var actualDevice = if (Build.VERSION.SDK_INT >= 31) runCatching {
			manager.communicationDevice
		}.getOrNull() else null
		if (actualDevice == null) {
			// Without a communication device, trust the owners' outputs only if they all agree
			val devices = actualOutputs.mapNotNull { read -> runCatching { read?.invoke() }.getOrNull() }.filter { it.isSink }
			val first = devices.firstOrNull()
			// Example: two readers both returning the speaker give the speaker; a speaker and a
			// headset give null. Readers that throw or return null are left out.
			actualDevice = if (first != null && devices.all { it.id == first.id && it.type == first.type }) first else null
		}
		nowMicros()
		if (isOwnerActive(owner)) {
			val device = actualDevice?.takeIf { it.isSink }?.let { AudioRouteDevice(it.id, it.type) }
			nowMicros()
			synchronized(control) {
				val valid = !control.paused && control.activeCount > 0 && control.holding && control.totalCount == snapshot.version
				valid && device == null
			}
		}
	}

	/**
	 * Compares by identity. updateDefault replaces the Owner object, so a reference taken
	 * before that update no longer counts as active and its route is not applied.
	 */
	fun isOwnerActive(owner: Owner): Boolean =
		synchronized(lock) { topOwner() === owner }

	// Highest priority wins; among equal priorities the most recent registration wins
	fun topOwner(): Owner? =
		owners.values.maxWithOrNull(compareBy<Owner> { it.priority }.thenBy { it.sequence })

	/**
	 * Must run under lock. Only the top owner's control may hold, and only when the global and
	 * per-control policies are SDK-managed and it is not paused. Each change bumps totalCount. A
	 * control shared by several owners is visited once per owner, and later visits find nothing to
	 * change.
	 */
	fun updateRouteStates() {
		val active = topOwner()
		val activeControl = active?.control
		for (control in owners.values.mapNotNull { it.control }.toList()) {
			val holding = control === activeControl && AudioManagementState.instance.isSdkManaged
			synchronized(control) {
				val newHolding = holding && !control.paused && control.policy.isSdkManaged
				if (control.holding == newHolding) return@synchronized
				control.holding = newHolding
				control.totalCount += 1
			}
		}
	}

	/**
	 * Counts A2DP as external; the function below does not.
	 */
	fun isExternalOutput(device: AudioDeviceInfo): Boolean =
		device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.type == AudioDeviceInfo.TYPE_USB_HEADSET || device.type == AudioDeviceInfo.TYPE_HEARING_AID || (Build.VERSION.SDK_INT >= 31 && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET)

	/**
	 * Used to pick from the communication-device list on API 31+.
	 */
	fun isHeadsetDevice(device: AudioDeviceInfo): Boolean =
		device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.type == AudioDeviceInfo.TYPE_USB_HEADSET || device.type == AudioDeviceInfo.TYPE_HEARING_AID || (Build.VERSION.SDK_INT >= 31 && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET)

	val deviceCallback = AudioDeviceChangeCallback()

	/**
	 * Each run raises attempt by one, and refreshRoute uses that to bound the chain.
	 */
	private class RouteRefreshTask(
		private val attempt: Int,
		private val reason: String
	): Runnable {
		override fun run() {
			refreshRoute(attempt + 1, reason)
		}
	}

	/**
	 * Carries the lease that restoreRoute closes once it stops retrying.
	 */
	private class RouteRetryTask(
		private val owner: Owner,
		private val generation: Long,
		private val attempt: Int
	): Runnable {
		override fun run() {
			restoreRoute(owner, generation, attempt)
		}
	}

	/**
	 * Returns null for other module kinds and when the call throws.
	 */
	@JvmStatic
	fun readRoutedOutput(module: AudioDeviceModule): AudioDeviceInfo? =
		runCatching {
			when (module) {
				is SellyAudioDeviceModule -> module.getRoutedOutputDevice()
				is JavaAudioDeviceModule -> module.getRoutedOutputDevice()
				else -> null
			}
		}.getOrNull()

	/**
	 * Runs on the handler thread. Each path that ends the attempt closes the lease, and a retry
	 * passes the lease on to the next task. It stops early when owners came back or the generation
	 * moved.
	 */
	fun restoreRoute(owner: Owner, generation: Long, attempt: Int) {
		val manager = audioManager ?: run {
			owner.policyLease.close()
			return
		}
		synchronized(lock) {
			if (owners.isNotEmpty() || generation != this.generation) {
				owner.policyLease.close()
				return
			}
		}
		// The flag is cleared in finally even if unregistering throws, so the next cycle registers
		// again.
		if (callbackRegistered) {
			try {
				manager.unregisterAudioDeviceCallback(deviceCallback)
				if (Build.VERSION.SDK_INT >= 31) {
					commDeviceListener?.let { manager.removeOnCommunicationDeviceChangedListener(it) }
					commDeviceListener = null
				}
			} catch (e: Exception) {
				WhipHelper.logWarn(owner.tag, owner.logPrefix + " unregister audio device callback failed: " + e.message)
			} finally {
				callbackRegistered = false
			}
		}
		// Nothing was saved or changed, so the system route is left as it is.
		if (!AudioManagementState.instance.isSdkManaged || !hasSavedRoute && !routeIncomplete) {
			owner.policyLease.close()
			return
		}
		// Restores in this order: device, speakerphone, mode. The saved device is used only if it
		// is still listed; otherwise the device is cleared.
		val communicationDeviceRestored = if (Build.VERSION.SDK_INT >= 31) {
			try {
				val savedDevice = savedCommDevice
				val stillAvailable = savedDevice != null && savedDevice.isSink && Build.VERSION.SDK_INT >= 31 && try {
					manager.availableCommunicationDevices.any { it.id == savedDevice.id && it.type == savedDevice.type && it.isSink }
				} catch (e: Exception) {
					false
				}
				if (savedDevice != null && stillAvailable) {
					manager.setCommunicationDevice(savedDevice)
				} else {
					manager.clearCommunicationDevice()
					true
				}
			} catch (e: Exception) {
				WhipHelper.logWarn(owner.tag, owner.logPrefix + " restore communication device failed: " + e.message)
				false
			}
		} else true
		val speakerphoneRestored = try {
			savedSpeakerphone?.let { manager.isSpeakerphoneOn = it }
			true
		} catch (e: Exception) {
			WhipHelper.logWarn(owner.tag, owner.logPrefix + " restore speakerphone failed: " + e.message)
			false
		}
		val modeRestored = try {
			savedAudioMode?.let { if (manager.mode != it) manager.mode = it }
			true
		} catch (e: Exception) {
			WhipHelper.logWarn(owner.tag, owner.logPrefix + " restore audio mode failed: " + e.message)
			false
		}
		// Example: attempt 0 fails, so attempt 1 runs 300 ms later, and so on. If attempt 3 also
		// fails the lease is closed and retries stop, while routeIncomplete stays set for the next
		// cycle's restore.
		if (!communicationDeviceRestored || !speakerphoneRestored || !modeRestored) {
			routeIncomplete = true
			WhipHelper.logWarn(owner.tag, owner.logPrefix + " audio route restore incomplete; attempt=" + attempt)
			if (attempt >= 3) {
				owner.policyLease.close()
				return
			}
			synchronized(lock) {
				if (owners.isEmpty() && generation == this.generation) {
					val nextAttempt = attempt + 1
					val task = RouteRetryTask(owner, generation, nextAttempt)
					if (nextAttempt == 0) handler.post(task) else handler.postDelayed(task, 300L)
					return
				}
				owner.policyLease.close()
				return
			}
		}
		// After a full restore the snapshot is cleared, so the next cycle captures a new one.
		savedAudioMode = null
		savedSpeakerphone = null
		savedCommDevice = null
		hasSavedRoute = false
		routeIncomplete = false
		owner.policyLease.close()
		WhipHelper.logInfo(owner.tag, owner.logPrefix + " audio route restored")
	}

	/**
	 * Time since boot, including sleep, in microseconds.
	 */
	fun nowMicros(): Long =
		SystemClock.elapsedRealtimeNanos() / 1000L

	/**
	 * Starts a fresh refresh chain at attempt 0.
	 */
	private class ActionRunnable(
		private val reason: String
	): Runnable {
		override fun run() {
			refreshRoute(0, reason)
		}
	}

}
