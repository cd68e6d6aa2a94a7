/*
 * Turns WebRTC stats reports into network and codec metrics, and also serves as an OkHttp callback
 * that reports the result of a config fetch. The private constructor stores a target, a start time
 * and a pending slot, and their meaning depends on the role. In the collector role they hold a
 * CoroutineScope, the interval and the running Job. In the callback role they hold a result
 * lambda, a nanoTime start and an HttpFetcher. The companion helpers keep no state of their own.
 * They take a report and the counter maps returned by the previous call, and return deltas plus
 * new counter maps that the caller must pass back on the next round.
 */
package app.rtc3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import rtc.stats.RtcInboundDecoderInfo
import rtc.stats.RtcInboundNetwork
import rtc.stats.RtcInboundPacketCounters
import rtc.stats.RtcMediaEndpoint
import rtc.stats.RtcOutboundPacketCounters
import rtc.stats.RtcRemoteInboundPacketCounters
import rtc.stats.RtcStatsCollectionContinuation
import rtc.stats.RtcStatsListener
import rtc.stats.RtcUplinkNetwork
import java.io.IOException
import java.net.UnknownServiceException
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

// Serves either as the periodic stats collector (coroutine scope, running job)
// or as an OkHttp callback (result callback, response parser).
class RtcStatsCallback private constructor(
	val target: Any,
	val startNanos: Long,
	var pending: Any?
) : Callback {

	/**
	 * In this role the interval in milliseconds is stored in startNanos, and pending starts as
	 * null so that the first start call launches a job.
	 */
	constructor(scope: CoroutineScope, intervalMs: Long) : this(scope, intervalMs, null)

	/**
	 * In this role, pending holds the HttpFetcher that onResponse uses to read the body.
	 */
	constructor(target: (ConfigResult) -> Unit, startNanos: Long, pending: HttpFetcher) : this(target, startNanos, pending as Any?)

	/**
	 * Works only in the collector role, because target is cast to CoroutineScope. A call made
	 * while the earlier job is still active returns without doing anything, so at most one
	 * collection loop runs per instance.
	 */
	fun start(
		collector: suspend () -> Any?,
		isClosed: () -> Any?,
		listener: RtcStatsListener?
	) {
		// A Job that has completed or been cancelled no longer blocks the call, so calling start
		// again after a stop launches a fresh loop whose Job replaces the old one in pending.
		pending.let { if (it is Job && it.isActive) return }
		pending = (target as CoroutineScope).launch(
			Dispatchers.Default,
			block = RtcStatsCollectionContinuation(isClosed, collector, this, listener)
		)
	}

	/**
	 * Sends a FetchFailure whose description combines the exception class and its message, for
	 * example "IOException: Canceled". The cleartext flag is set for UnknownServiceException, or
	 * when the message contains CLEARTEXT in any letter case.
	 */
	override fun onFailure(call: Call, e: IOException) {
		@Suppress("UNCHECKED_CAST")
		val callback = target as (ConfigResult) -> Unit
		val description = "${e.javaClass.simpleName}: ${e.message}"
		val isCleartextBlocked = e is UnknownServiceException || e.message?.contains("CLEARTEXT", ignoreCase = true) == true
		val isCanceled = call.isCanceled()
		callback.invoke(FetchFailure(description, isCleartextBlocked, isCanceled))
	}

	/**
	 * Sends one FetchResponse carrying the elapsed time, the HTTP status, the body text and the
	 * flag produced by readBodyLimited.
	 */
	override fun onResponse(call: Call, response: Response) {
		val startNanos = startNanos
		val task = pending as HttpFetcher
		@Suppress("UNCHECKED_CAST")
		val callback = target as (ConfigResult) -> Unit
		// The use block closes the response even if reading the body or running the callback
		// throws.
		response.use {
			// Elapsed time counts from the startNanos given to the constructor, rounded down to
			// whole milliseconds. For example, 250_400_000 ns gives 250 ms.
			val tookMs = (System.nanoTime() - startNanos) / 1_000_000
			// The pair's first element is the body text or null, and its second element is a
			// Boolean that goes into FetchResponse unchanged.
			val parsed = HttpFetcher.readBodyLimited(task, response.body)
			val bodyText = parsed.first as String?
			val bodyFlag = parsed.second as Boolean
			callback.invoke(FetchResponse(tookMs, response.code, bodyText, bodyFlag))
		}
	}

	companion object {

		// Bitrate in kbit/s from byte counters and nanosecond timestamps.
		@JvmStatic
		fun computeBitrateKbps(
			collector: RtcStatsCallback,
			bytes: Long?,
			previousBytes: Long?,
			timestampNanos: Long,
			previousTimestampNanos: Long?
		): Int {
			// Returns 0 when any previous sample is missing, so the first round always reports 0.
			// For example, 125_000 new bytes over 1e9 ns gives 125000*8/1/1000 = 1000 kbit/s.
			if (bytes != null && previousBytes != null && previousTimestampNanos != null) {
				// A byte counter that went backwards gives a delta of 0 rather than a negative
				// rate.
				val bytesDelta = (bytes - previousBytes).coerceAtLeast(0L)
				// The time delta is held to at least 1 ns, so equal or reversed timestamps cannot
				// divide by zero.
				val seconds = (timestampNanos - previousTimestampNanos).coerceAtLeast(1L) / 1E9
				if (seconds > 0.0) {
					return (bytesDelta * 8.0 / seconds / 1000).toInt()
				}
			}
			return 0
		}

		/**
		 * Maps each codec entry's stats key to a short codec name, keeping report order through
		 * LinkedHashMap. For example, "video/VP8" gives "VP8", "audio/OPUS" gives "opus", and
		 * "application/x" gives "x".
		 */
		@JvmStatic
		fun collectCodecs(collector: RtcStatsCallback, report: RTCStatsReport): LinkedHashMap<String, String> {
			val map = LinkedHashMap<String, String>()
			report.statsMap.forEach { (key, value) ->
				if (value.type == "codec") {
					val mimeType = value.members["mimeType"] as? String
					val implementation = value.members["implementation"] as? String
					val resolved =
						if (mimeType.isNullOrBlank()) {
							// When mimeType is missing or blank, the implementation member is used
							// instead.
							implementation
						} else {
							val normalized = mimeType.lowercase(Locale.US)
							val kind = when {
								normalized.startsWith("video/") -> "video"
								normalized.startsWith("audio/") -> "audio"
								else -> null
							}

							// substringAfter with mimeType as the default returns the whole string
							// when it has no slash.
							val codec = mimeType.substringAfter('/', mimeType).let {
								when (kind) {
									"video" -> it.uppercase(Locale.US)
									"audio" -> it.lowercase(Locale.US)
									else -> it
								}
							}
							codec
						}
					// Codec entries that end up with no usable name are left out of the map.
					if (!resolved.isNullOrBlank()) {
						map[key] = resolved
					}
				}
			}
			return map
		}

		@JvmStatic
		fun logStats(collector: RtcStatsCallback, label: String, values: Map<*, *>) {
			val level = min(5, 5)
			if (level <= 0) {
				val message = "$label: $values"
				WhipHelper.logVerbose("RtcStatsCollector", message)
			}
		}

		/**
		 * Returns null when there is no current value, and 0 when there is no previous one. A drop
		 * is treated as a counter reset, so the current value becomes the delta: current 5 with
		 * previous 100 gives 5.
		 */
		@JvmStatic
		fun diffCounter(current: Long?, previous: Long?): Long? {
			if (current == null) return null
			else if (previous == null) return 0
			else return if (current >= previous) {
				current - previous
			} else {
				current.coerceAtLeast(0)
			}
		}

		/**
		 * Scans video inbound-rtp entries. The implementation comes from the first non-blank
		 * decoderImplementation and the hardware flag from the first Boolean
		 * powerEfficientDecoder, so the two can come from different entries and either can stay
		 * null.
		 */
		@JvmStatic
		fun getDecoderInfo(report: RTCStatsReport): RtcInboundDecoderInfo {
			var implementation: String? = null
			var efficient: Boolean? = null
			val iterator = report.statsMap.values.iterator()
			while (iterator.hasNext()) {
				val stats = iterator.next()
				if (stats.type != "inbound-rtp") continue
				// The kind member is preferred, with mediaType as the fallback.
				val mediaKind = (stats.members["kind"] as? String) ?: (stats.members["mediaType"] as? String)
				if (mediaKind == "video") {
					if (implementation == null) {
						implementation = (stats.members["decoderImplementation"] as? String)?.takeIf { it.isNotBlank() }
					}
					if (efficient == null) {
						val value = stats.members["powerEfficientDecoder"]
						if (value is Boolean) {
							efficient = value
						}
					}
				}
			}
			return RtcInboundDecoderInfo(implementation = implementation, isHardware = efficient)
		}

		/**
		 * Sums per-stream deltas against previousCounters to give loss, NACK-based loss, residual
		 * loss and jitter for this interval. The returned counters must be passed back on the next
		 * call.
		 */
		@JvmStatic
		fun getInboundCounters(
			report: RTCStatsReport,
			previousCounters: Map<String, RtcInboundPacketCounters>
		): RtcInboundNetwork {
			var inboundPacketsReceived = 0L
			var inboundPacketsLost = 0L
			var inboundNackCount = 0L
			var inboundRetransmittedPacketsReceived = 0L
			var audioJitterMs: Double? = null
			var videoJitterMs: Double? = null
			val updatedCounters = LinkedHashMap<String, RtcInboundPacketCounters>()
			var hasCounterDelta = false
			val iterator = report.statsMap.values.iterator()
			while (iterator.hasNext()) {
				val stats = iterator.next()
				if (stats.type == "inbound-rtp") {
					val mediaKind = (stats.members["kind"] as? String) ?: (stats.members["mediaType"] as? String)
					if (mediaKind != "audio" && mediaKind != "video") continue
					// Streams lacking packetsReceived or packetsLost are skipped completely and
					// are not stored in the new counters.
					val received = (stats.members["packetsReceived"] as? Number)?.toLong() ?: continue
					val lost = (stats.members["packetsLost"] as? Number)?.toLong() ?: continue
					val nackCount = (stats.members["nackCount"] as? Number)?.toLong()?.takeIf { it >= 0 }
					val retransmittedPacketsReceived =
						(stats.members["retransmittedPacketsReceived"] as? Number)?.toLong()?.takeIf { it >= 0 }
					val currentCounters =
						RtcInboundPacketCounters(
							packetsReceived = received,
							packetsLost = lost,
							nackCount = nackCount,
							retransmittedPacketsReceived = retransmittedPacketsReceived,
						)
					// The stream is recorded before the previous lookup, so a new stream gets a
					// baseline this round even though it adds no delta until the next one.
					updatedCounters[stats.id] = currentCounters
					val previous = previousCounters[stats.id] ?: continue
					// A negative received delta means a reset. The whole stream is then skipped
					// for this round, including its lost, NACK and retransmit deltas.
					val receivedDelta = received.minus(previous.packetsReceived).takeIf { it >= 0 } ?: continue
					// packetsLost can decrease between samples, so a negative lost delta is
					// clamped to 0.
					val lostDelta = lost.minus(previous.packetsLost).coerceAtLeast(0)
					// The NACK delta is 0 when either sample lacks nackCount or when the count
					// went backwards. The retransmit delta below follows the same rule.
					val nackDelta = nackCount?.let { current ->
						previous.nackCount?.let { previousNackCount ->
							current.minus(previousNackCount).takeIf { delta -> delta >= 0 }
						}
					} ?: 0L
					val retransmittedDelta = retransmittedPacketsReceived?.let { current ->
						previous.retransmittedPacketsReceived?.let { previousRetransmittedPacketsReceived ->
							current.minus(previousRetransmittedPacketsReceived)
						}
					}?.takeIf { it >= 0 } ?: 0L
					// Set once any stream has a usable previous sample, even if all of its deltas
					// are zero.
					hasCounterDelta = true
					inboundPacketsReceived += receivedDelta
					inboundPacketsLost += lostDelta
					inboundNackCount += nackDelta
					inboundRetransmittedPacketsReceived += retransmittedDelta
					// Jitter is read only from streams that received new packets, so a stalled
					// stream's last jitter value is ignored. The jitter member is in seconds and
					// is multiplied by 1000 to give ms.
					if (receivedDelta <= 0L) continue
					val jitterMs =
						(stats.members["jitter"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }?.times(1000.0)
							?: continue
					if (mediaKind == "audio") {
						audioJitterMs = maxFinite(audioJitterMs, jitterMs)
					} else {
						videoJitterMs = maxFinite(videoJitterMs, jitterMs)
					}
				}
			}

			// For example, 95 received and 5 lost give a denominator of 100 and a loss of
			// 5*100/100 = 5%.
			val denominatorPacketsReceived = inboundPacketsReceived.plus(inboundPacketsLost)
			val lostPercent =
				if (hasCounterDelta && denominatorPacketsReceived > 0) {
					inboundPacketsLost.toDouble().times(100.0).div(denominatorPacketsReceived)
				} else {
					null
				}
			// The larger of lost and NACKed packets is used. For example, with lost 5, NACK 8 and
			// 6 retransmissions received, this gives 8 lost-or-NACKed, 103 expected packets and 2
			// unrecovered packets.
			val lostOrNackedPackets = inboundPacketsLost.coerceAtLeast(inboundNackCount)
			val denominatorPacketsSent = inboundPacketsReceived.plus(lostOrNackedPackets)
			val expectedPackets =
				if (hasCounterDelta && denominatorPacketsSent > 0) denominatorPacketsSent else null
			val unrecoveredPackets =
				if (expectedPackets != null) {
					lostOrNackedPackets.minus(inboundRetransmittedPacketsReceived).coerceAtLeast(0L)
				} else {
					null
				}
			// The combined jitter is the worse of the audio and video values, and it is null only
			// when both are missing.
			val jitterMs = listOfNotNull(audioJitterMs, videoJitterMs).maxOrNull()

			return RtcInboundNetwork(
				lossPercent = lostPercent,
				jitterMs = jitterMs,
				audioJitterMs = audioJitterMs,
				videoJitterMs = videoJitterMs,
				rtcLostPacketsDelta = if (expectedPackets != null) lostOrNackedPackets else null,
				rtcResidualLostPacketsDelta = unrecoveredPackets,
				rtcTotalPacketsDelta = expectedPackets,
				packetsAdvanced = inboundPacketsReceived > 0L,
				counters = updatedCounters,
			)
		}

		/**
		 * Reads remote-outbound-rtp entries and uses roundTripTime, or else the average of
		 * totalRoundTripTime over roundTripTimeMeasurements. For example, 0.6 s over 3
		 * measurements gives 200 ms. An entry with no measurements is dropped, and the result is
		 * the largest valid value in ms.
		 */
		@JvmStatic
		fun getRemoteRoundTripMs(report: RTCStatsReport): Double? =
			report.statsMap.values
				.asSequence()
				.filter { it.type == "remote-outbound-rtp" }
				.mapNotNull { stats ->
					(stats.members["roundTripTime"] as? Number)?.toDouble()
						?: stats.members["totalRoundTripTime"]?.let { totalRoundTripTime ->
							(totalRoundTripTime as? Number)?.toDouble()?.div(
								(stats.members["roundTripTimeMeasurements"] as? Number)?.toLong()?.takeIf { measurements -> measurements > 0 } ?: return@mapNotNull null
							)
						}
				}
				.map { it.takeIf { value -> value.isFinite() && value >= 0.0 }?.times(1000.0) }
				.filterNotNull()
				.fold(null as Double?) { current, candidate -> maxFinite(current, candidate) }

		/**
		 * Chooses the candidate pairs, then returns the largest of their current round-trip times
		 * in ms, or null when no pair gives a valid value.
		 */
		@JvmStatic
		fun getRoundTripMs(report: RTCStatsReport): Double? {
			// Pair ids named by transport entries take priority over every other way of choosing
			// pairs.
			val selectedCandidatePairIds = report.statsMap.values
				.asSequence()
				.filter { it.type == "transport" }
				.mapNotNull { it.members["selectedCandidatePairId"] as? String }
				.mapNotNull { it.takeIf { value -> value.isNotBlank() } }
				.toSet()
			val candidatePairs = report.statsMap.values
				.asSequence()
				.filter { it.type == "candidate-pair" }
				.toList()
				.let { pairs ->
					val selectedPairs =
						if (selectedCandidatePairIds.isNotEmpty()) {
							pairs.filter { it.id in selectedCandidatePairIds }
						} else {
							// Without transport ids, succeeded pairs marked selected or nominated
							// are used.
							val nominatedPairs =
								pairs.filter {
									(it.members["state"] as? String)?.equals("succeeded", true) == true &&
										((it.members["selected"] as? Boolean) == true ||
											(it.members["nominated"] as? Boolean) == true)
								}
							if (nominatedPairs.isNotEmpty()) {
								nominatedPairs
							} else {
								// As the last fallback, a succeeded pair is used only if it is the
								// only succeeded pair, because several candidates would be
								// ambiguous.
								pairs
									.filter { (it.members["state"] as? String)?.equals("succeeded", true) == true }
									.singleOrNull()
									?.let { listOf(it) }
									.orEmpty()
							}
						}
					selectedPairs
				}
			// currentRoundTripTime is preferred. Otherwise the average totalRoundTripTime per
			// responsesReceived is used, and a pair with no responses is dropped.
			return candidatePairs
				.asSequence()
				.mapNotNull { stats ->
					(stats.members["currentRoundTripTime"] as? Number)?.toDouble()
						?: stats.members["totalRoundTripTime"]?.let { totalRoundTripTime ->
							(totalRoundTripTime as? Number)?.toDouble()?.div(
								(stats.members["responsesReceived"] as? Number)?.toLong()?.takeIf { responsesReceived -> responsesReceived > 0 } ?: return@mapNotNull null
							)
						}
				}
				.map { it.takeIf { value -> value.isFinite() && value >= 0.0 }?.times(1000.0) }
				.filterNotNull()
				.fold(null as Double?) { current, candidate -> maxFinite(current, candidate) }
		}

		/**
		 * Picks the remote candidate behind the chosen pair and returns its host, port and
		 * protocol. It returns null when there is no remote candidate or no non-blank host.
		 */
		@JvmStatic
		fun getSelectedCandidate(report: RTCStatsReport): RtcMediaEndpoint? {
			val selectedCandidatePairIds = report.statsMap.values
				.asSequence()
				.filter { it.type == "transport" }
				.mapNotNull { it.members["selectedCandidatePairId"] as? String }
				.mapNotNull { it.takeIf { value -> value.isNotBlank() } }
				.toSet()
			val candidatePairs = report.statsMap.values
				.asSequence()
				.filter { it.type == "candidate-pair" }
				.filter {
					if (selectedCandidatePairIds.isNotEmpty()) {
						it.id in selectedCandidatePairIds
					} else {
						val isSucceeded = (it.members["state"] as? String).orEmpty().equals("succeeded", true)
						isSucceeded && ((it.members["selected"] as? Boolean) == true || (it.members["nominated"] as? Boolean) == true)
					}
				}
				.toList()
				.let { pairs ->
					if (pairs.isNotEmpty()) {
						pairs
					} else {
						val succeededPairs =
							report.statsMap.values
								.asSequence()
								.filter { it.type == "candidate-pair" }
								.filter { (it.members["state"] as? String).orEmpty().equals("succeeded", true) }
								.toList()
						// This fallback matches getRoundTripMs: a succeeded pair is used only when
						// exactly one exists.
						succeededPairs.singleOrNull()?.let(::listOf).orEmpty()
					}
				}
			val selectedRemoteCandidateIds = candidatePairs
				.asSequence()
				.mapNotNull { it.members["remoteCandidateId"] as? String }
				.toSet()
			val remoteCandidates =
				report.statsMap.values
					.asSequence()
					.filter { it.type == "remote-candidate" }
					.filter { selectedRemoteCandidateIds.isEmpty() || it.id in selectedRemoteCandidateIds }
					.toList()
			// When several candidates match, the first one in report order is used.
			val remoteCandidate =
				remoteCandidates.singleOrNull()
					?: remoteCandidates.firstOrNull()
					?: return null
			val hostValue =
				(remoteCandidate.members["address"] ?: remoteCandidate.members["ip"]) as? String
			val host =
				hostValue
					?.trim()
					?.takeIf { it.isNotEmpty() }
					?: return null
			// A port outside 1..65535 becomes null instead of failing the whole endpoint.
			val port = (remoteCandidate.members["port"] as? Number)?.toInt()?.takeIf { it in 1..65535 }
			val protocol = (remoteCandidate.members["protocol"] as? String)?.trim()?.lowercase(Locale.US)
			return RtcMediaEndpoint(
				address = host,
				port = port,
				protocol = protocol,
			)
		}

		/**
		 * Works out the uplink RTT, the loss reported back by the receiver and the retransmission
		 * share from outbound-rtp and remote-inbound-rtp entries. Both counter maps it returns
		 * must be passed back on the next call.
		 */
		@JvmStatic
		fun getOutboundCounters(
			report: RTCStatsReport,
			previousOutboundCounters: Map<String, RtcOutboundPacketCounters>,
			previousRemoteInboundCounters: Map<String, RtcRemoteInboundPacketCounters>
		): RtcUplinkNetwork {
			val outboundCounters = LinkedHashMap<String, RtcOutboundPacketCounters>()
			val outboundStatsIdByRemoteId = LinkedHashMap<String, String>()
			report.statsMap.values.asSequence()
				.filter { it.type == "outbound-rtp" }
				.forEach { stats ->
					val mediaKind = stats.members["kind"] as? String ?: stats.members["mediaType"] as? String
					if (mediaKind != "audio" && mediaKind != "video") return@forEach
					// Only an explicit active=false excludes a stream; when the member is missing,
					// the stream counts as active.
					if ((stats.members["active"] as? Boolean) == false) return@forEach
					val packetsSent = (stats.members["packetsSent"] as? Number)?.toLong()?.takeIf { it >= 0 } ?: return@forEach
					outboundCounters[stats.id] =
						RtcOutboundPacketCounters(
							packetsSent = packetsSent,
							retransmittedPacketsSent = (stats.members["retransmittedPacketsSent"] as? Number)?.toLong()?.takeIf { it >= 0 },
						)
					(stats.members["remoteId"] as? String)
						?.takeIf { it.isNotBlank() }
						?.let { remoteId -> outboundStatsIdByRemoteId[remoteId] = stats.id }
				}
			val remoteInboundCounters = LinkedHashMap<String, RtcRemoteInboundPacketCounters>()
			var remoteRoundTripMs: Double? = null
			// RTT is taken from every remote-inbound entry, including entries that are skipped
			// further down for lacking a link or packetsLost.
			report.statsMap.values.asSequence()
				.filter { it.type == "remote-inbound-rtp" }
				.forEach { stats ->
					((stats.members["roundTripTime"] as? Number)?.toDouble()
						?.takeIf { it.isFinite() && it >= 0.0 })
						?.times(1000.0)
						?.let { remoteRoundTripMs = maxFinite(remoteRoundTripMs, it) }
					val localId =
						(stats.members["localId"] as? String)
							?.takeIf { it.isNotBlank() }
					// A localId that names no recorded outbound stream causes a skip. Without a
					// localId, the reverse map is tried, then the single outbound stream if there
					// is exactly one.
					val outboundId =
						if (localId != null) {
							localId.takeIf { it in outboundCounters } ?: return@forEach
						} else {
							outboundStatsIdByRemoteId[stats.id]
								?: outboundCounters.keys.singleOrNull()
								?: return@forEach
						}
					val packetsLost = (stats.members["packetsLost"] as? Number)?.toLong() ?: return@forEach
					remoteInboundCounters[stats.id] =
						RtcRemoteInboundPacketCounters(
							outboundId = outboundId,
							packetsLost = packetsLost,
							roundTripTimeMeasurements = (stats.members["roundTripTimeMeasurements"] as? Number)?.toLong()?.takeIf { it >= 0 },
							totalRoundTripTime = (stats.members["totalRoundTripTime"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 },
						)
				}

			var hasCounterDelta = false
			var rtcpRttChanged = false
			var remoteLostPacketsDelta = 0L
			var remotePacketsSentDelta = 0L
			val advancingRemoteInboundCounters = hashSetOf<String>()
			remoteInboundCounters.forEach { (remoteId, currentCounters) ->
				val outboundId = currentCounters.outboundId
				val currentLostPackets = currentCounters.packetsLost
				// Only the first remote-inbound entry for each outbound stream is counted, so that
				// stream's sent packets are not added twice.
				if (!advancingRemoteInboundCounters.add(outboundId)) return@forEach
				// The previous sample must exist and must point to the same outbound stream;
				// otherwise the pairing has changed and no delta is taken.
				val previousCounters =
					previousRemoteInboundCounters[remoteId]
						?.takeIf { it.outboundId == outboundId }
						?: return@forEach
				val previousLostPackets = previousCounters.packetsLost
				val currentPacketsSent = outboundCounters[outboundId]?.packetsSent ?: return@forEach
				val previousPacketsSent = previousOutboundCounters[outboundId]?.packetsSent ?: return@forEach
				if (currentPacketsSent < previousPacketsSent) return@forEach
				// This flag stays true once it is set. It is decided by a rise in the measurement
				// count, or else by a change in lost packets, or else by a change in total RTT. It
				// is evaluated before the sent-packet check, so it can be true even in an interval
				// where no packets were sent.
				rtcpRttChanged =
					if (rtcpRttChanged) {
						true
					} else {
						val currentCount = currentCounters.roundTripTimeMeasurements
						val previousCount = previousCounters.roundTripTimeMeasurements
						when {
							currentCount != null && previousCount != null -> currentCount > previousCount
							currentLostPackets != previousLostPackets -> true
							else -> {
								val currentTotal = currentCounters.totalRoundTripTime
								val previousTotal = previousCounters.totalRoundTripTime
								currentTotal != null && previousTotal != null && currentTotal != previousTotal
							}
						}
					}
				// For example, sent going from 900 to 1000 with lost going from 10 to 15 gives
				// 5*100/(100+5) ≈ 4.76% remote loss.
				val packetsSentDelta = currentPacketsSent.minus(previousPacketsSent).takeIf { it > 0 } ?: return@forEach
				remotePacketsSentDelta += packetsSentDelta
				remoteLostPacketsDelta += currentLostPackets.minus(previousLostPackets).coerceAtLeast(0)
				hasCounterDelta = true
			}
			val remoteDenominator = remotePacketsSentDelta.plus(remoteLostPacketsDelta)
			val lostPercent =
				if (hasCounterDelta && remoteDenominator > 0) {
					remoteLostPacketsDelta.toDouble().times(100.0).div(remoteDenominator)
				} else {
					null
				}

			var packetsSentDelta = 0L
			var retransmittedPacketsSentDelta = 0L
			var sawRetransmittedCounters = false
			var retransmittedCountersWentBackwards = false
			outboundCounters.forEach { (outboundId, currentCounters) ->
				val previous = previousOutboundCounters[outboundId] ?: return@forEach
				val currentPacketsSent = currentCounters.packetsSent
				val previousPacketsSent = previous.packetsSent
				if (currentPacketsSent < previousPacketsSent) return@forEach
				val packetsSentDeltaForOutbound =
					currentPacketsSent
						.minus(previousPacketsSent)
						.takeIf { it > 0 }
						?: return@forEach
				packetsSentDelta += packetsSentDeltaForOutbound
				val currentRetransmitted = currentCounters.retransmittedPacketsSent
				val previousRetransmitted = previous.retransmittedPacketsSent
				// The sent delta has already been added at this point, so missing retransmit
				// counters leave out only the retransmit part.
				if (currentRetransmitted == null || previousRetransmitted == null) return@forEach
				// If any stream's retransmit counter goes backwards, the retransmit figures are
				// withheld for every stream in this round.
				if (currentRetransmitted < previousRetransmitted) {
					retransmittedCountersWentBackwards = true
					return@forEach
				}
				sawRetransmittedCounters = true
				retransmittedPacketsSentDelta += currentRetransmitted.minus(previousRetransmitted)
			}
			// For example, 200 packets sent and 10 retransmissions give 5%, a total of 210 and a
			// lost delta of 10.
			val retransmittedPercent =
				if (sawRetransmittedCounters && !retransmittedCountersWentBackwards && packetsSentDelta > 0) {
					retransmittedPacketsSentDelta
						.toDouble()
						.times(100.0)
						.div(packetsSentDelta)
						.coerceIn(0.0, 100.0)
				} else {
					null
				}
			val totalPacketsSent =
				if (sawRetransmittedCounters && !retransmittedCountersWentBackwards && packetsSentDelta > 0) {
					packetsSentDelta + retransmittedPacketsSentDelta
				} else {
					null
				}

			return RtcUplinkNetwork(
				rttMs = remoteRoundTripMs,
				remoteLossPercent = lostPercent,
				retransmissionLossPercent = retransmittedPercent,
				rtcLostPacketsDelta = if (totalPacketsSent != null) retransmittedPacketsSentDelta else null,
				rtcTotalPacketsDelta = totalPacketsSent,
				feedbackPresent = remoteInboundCounters.isNotEmpty(),
				feedbackUpdated = rtcpRttChanged,
				outboundCounters = outboundCounters,
				remoteInboundCounters = remoteInboundCounters,
			)
		}

		/**
		 * A NaN or infinite candidate leaves current unchanged, so a null current can stay null.
		 */
		@JvmStatic
		fun maxFinite(current: Double?, candidate: Double): Double? =
			if (!candidate.isFinite()) {
				current
			} else if (current == null) {
				candidate
			} else {
				max(current, candidate)
			}
	}
}
