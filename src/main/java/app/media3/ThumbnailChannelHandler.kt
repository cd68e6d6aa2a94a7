/*
 * Routes Flutter method-channel calls to one of two thumbnail back ends, chosen once by the
 * constructor's mode: any nonzero mode uses MediaResources for frame extraction, and mode 0 uses
 * ThumbnailHelper for asset and file thumbnails. Each branch checks its arguments on the calling
 * thread, then hands the work and the MethodChannel.Result to a task on a pool or executor and
 * returns without waiting. Slot-based calls can only succeed after initTexturePool has filled the
 * shared slot list, and every initTexturePool releases the previous pool first. Batch calls size
 * their reply holders or future lists from the input list and index them by input position.
 */
package app.media3

import android.view.Surface
import app.asset.SafeguardTask
import com.antonkarpenko.ffmpegkit.a_2
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * The renderer creates every texture and surface producer in both pools, and mode is read on every
 * call, so a handler instance always stays on the branch it was built with.
 */
class ThumbnailChannelHandler(
    val renderer : FlutterRenderer,
    val mode: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Mode 0 serves asset thumbnails; any other mode serves media frame extraction
        when {
            // Three method names, initTexturePool, releaseTexturePool and dispose, exist in both
            // branches with different behaviour, so the same Dart call does different work
            // depending on mode.
            mode != 0 -> {
                when (call.method) {
                    "generateThumbnailBytes" -> {
                        val time = call.argument<Double>("time")
                        val width = call.argument<Int>("width")
                        val height = call.argument<Int>("height")
                        // A missing tolerance becomes 0, but a missing time, width or height is
                        // rejected below with INVALID_ARGS.
                        val toleranceMs = call.argument<Int>("toleranceMs") ?: 0
                        if (time == null || width == null || height == null) {
                            result.error("INVALID_ARGS", "time/width/height missing", null)
                            return
                        }

                        // The retriever list is read once into a local, so this request uses the
                        // list as it was at this moment even if MediaResources replaces it later.
                        val retrievers = MediaResources.retrievers
                        if (retrievers.isEmpty()) {
                            // With no retrievers the reply is not sent inline; a task is posted to
                            // mainHandler with the result, and the handler returns at once.
                            MediaResources.mainHandler.post(a_2(13, result))
                            return
                        }

                        // No reply is sent here; the result object goes to MetadataBytesTask
                        // together with the shared retrievers, and the call returns while the pool
                        // thread works.
                        MediaResources.threadPool.submit(
                            MetadataBytesTask(
                                retrievers,
                                time,
                                width,
                                height,
                                toleranceMs,
                                result
                            )
                        )
                    }

                    "initTexturePool" -> {
                        val size = call.argument<Int>("size") ?: 0
                        // A zero, negative or missing size is reported as an INVALID_ARGS error,
                        // unlike mode 0, which answers an empty list for the same input.
                        if (size <= 0) {
                            result.error("INVALID_ARGS", "size missing", null)
                            return
                        }

                        // Release any existing slots first
                        MediaResources.releaseTextureSlots()

                        // For size 3 this builds three slots and answers with the three texture
                        // ids in creation order, so the Dart side's slot index i maps to ids[i].
                        val slots = ArrayList<TextureSlot>(size)
                        val ids = LongArray(size)

                        for (i in 0 until size) {
                            val entry = renderer.createSurfaceTexture()

                            val st = entry.surfaceTexture()

                            val surface = Surface(st)

                            // Each slot keeps the texture entry, a Surface wrapping that entry's
                            // SurfaceTexture, and the entry id, so later capture tasks can find
                            // all three by slot index.
                            slots.add(TextureSlot(entry, surface, entry.id()))
                            ids[i] = entry.id()
                        }

                        // The new list replaces the shared slots only after every entry has been
                        // created.
                        MediaResources.textureSlots = slots
                        result.success(ids.toList())
                    }

                    "generateBatchToTextures" -> {
                        val times = call.argument<List<Number>>("times")
                        val slotIndices = call.argument<List<Int>>("slots")
                        val width = call.argument<Int>("width")
                        val height = call.argument<Int>("height")
                        val toleranceMs = call.argument<Int>("toleranceMs") ?: 0

                        // The times list and the slots list must have the same length, because
                        // element i of each is paired: for times of size 4 and slots of size 3 the
                        // call fails before any work is queued.
                        if (times == null || slotIndices == null ||
                            width == null || height == null ||
                            times.size != slotIndices.size
                        ) {
                            result.error(
                                "INVALID_ARGS",
                                "times/slots/width/height missing or mismatched",
                                null
                            )
                            return
                        }

                        val retrievers = MediaResources.retrievers
                        // Both shared lists are read once, and every capture task in this batch
                        // gets the same snapshot.
                        val slots = MediaResources.textureSlots

                        if (retrievers.isEmpty() || slots.isEmpty()) {
                            // Missing retrievers or an empty slot pool reply through
                            // NoMediaResultTask on the main handler; it receives the times list
                            // and the same flag value, 1, that this branch gives FutureResultTask.
                            MediaResources.mainHandler.post(NoMediaResultTask(result, times, 1))
                            return
                        }

                        // One future per time, added in the same order as times, so future i
                        // belongs to times[i] and slotIndices[i].
                        val futures = ArrayList<Future<*>>(times.size)

                        for (i in times.indices) {
                            // Each callable gets the full slot-index list and its own position i
                            // rather than a single slot number.
                            futures.add(
                                MediaResources.threadPool.submit(
                                    FrameCaptureCallable(
                                        slotIndices,
                                        i,
                                        slots,
                                        retrievers,
                                        times[i].toDouble(),
                                        width,
                                        height,
                                        toleranceMs
                                    )
                                )
                            )
                        }

                        // Gathering the futures is queued on singleThreadExecutor with the result,
                        // so this platform-thread call returns without blocking on any capture.
                        MediaResources.singleThreadExecutor.execute(
                            FutureResultTask(times, futures, result, 1)
                        )
                    }

                    "releaseTexturePool" -> {
                        // The pool is released before the reply, so Dart receives success only
                        // after releaseTextureSlots returns.
                        MediaResources.releaseTextureSlots()
                        result.success(null)
                    }

                    "generateBatchThumbnails" -> {
                        val times = call.argument<List<Number>>("times")
                        val width = call.argument<Int>("width")
                        val height = call.argument<Int>("height")
                        val toleranceMs = call.argument<Int>("toleranceMs") ?: 0

                        // Unlike generateBatchToTextures, this batch needs no slots, so only
                        // times, width and height are checked.
                        if (times == null || width == null || height == null) {
                            result.error(
                                "INVALID_ARGS",
                                "times/width/height missing", null
                            )
                            return
                        }

                        val retrievers = MediaResources.retrievers
                        if (retrievers.isEmpty()) {
                            // NoMediaResultTask gets flag 0 here, matching the 0 given to
                            // FutureResultTask in this branch, while the texture batch uses 1 for
                            // both.
                            MediaResources.mainHandler.post(NoMediaResultTask(result, times, 0))
                            return
                        }

                        // Futures are kept in input order, so the gathering task can match each
                        // one to times[i].
                        val futures = ArrayList<Future<*>>(times.size)

                        for (i in times.indices) {
                            futures.add(
                                MediaResources.threadPool.submit(
                                    RetrieverCallable(
                                        retrievers,
                                        i,
                                        times[i].toDouble(),
                                        width,
                                        height,
                                        toleranceMs
                                    )
                                )
                            )
                        }

                        MediaResources.singleThreadExecutor.execute(
                            FutureResultTask(times, futures, result, 0)
                        )

                    }

                    "dispose" -> {
                        // Dispose does not reply inline; the result goes to a task queued on
                        // singleThreadExecutor.
                        MediaResources.singleThreadExecutor.execute(
                            a_2(12, result)
                        )
                    }


                    "initAsset" -> {
                        val path = call.argument<String>("path")
                        // A null or empty path is rejected; in the else branch path is smart-cast
                        // to a non-null String for SafeguardTask.
                        if (path.isNullOrEmpty()) {
                            result.error("INVALID_ARGS", "path missing", null)
                        }
                        else
                            MediaResources.singleThreadExecutor.execute(
                                SafeguardTask(path,result,4)
                            )
                    }

                    else -> result.notImplemented()
                }
            }

            else -> {
                when (call.method) {

                    "requestTexture" -> {
                        val assetId = call.argument<String>("assetId")
                        // A missing slot becomes -1 and a missing width or height becomes 0, and
                        // the check below rejects all of these.
                        val slot = call.argument<Int>("slot") ?: -1
                        val targetWidth = call.argument<Int>("width") ?: 0
                        val targetHeight = call.argument<Int>("height") ?: 0
                        val typeVal = call.argument<Int>("type") ?: 0

                        // Mode 0 reports bad input as success(false) rather than an error, so Dart
                        // sees a failed request as a plain false.
                        if (assetId == null || slot < 0 || targetWidth <= 0 || targetHeight <= 0) {
                            result.success(false)
                            return
                        }

                        val ctx = ThumbnailHelper.context
                        if (ctx == null) {
                            result.success(false)
                            return
                        }

                        // acquireRequest hands back null when the slot cannot be used, and the
                        // call then answers false without queuing work.
                        val req = ThumbnailHelper.acquireRequest(slot)
                        if (req == null) {
                            result.success(false)
                            return
                        }

                        // No reply is sent here; SuccessBoolCallback receives the result together
                        // with the loader built from the asset id, type and target size.
                        ThumbnailHelper.submitThumbnailTask(
                            targetWidth,
                            targetHeight,
                            req,
                            ThumbnailLoader(
                                assetId,
                                mediaType = typeVal,
                                context = ctx,
                                width = targetWidth,
                                height = targetHeight
                            ),
                            SuccessBoolCallback(result)
                        )
                    }


                    "requestTexturesBatch" -> {
                        // A missing items list becomes empty, which answers an empty list below.
                        val items = call.argument<List<Map<String, Any?>>>("items") ?: emptyList()
                        val ctx = ThumbnailHelper.context
                        // One flag per input item, all false at first, so any item that is skipped
                        // or never succeeds stays false at its own index.
                        val outOk = BooleanArray(items.size) { false }

                        if (ctx == null || items.isEmpty()) {
                            result.success(outOk.toList())
                            return
                        }

                        // Jobs we can actually submit
                        val jobs = ArrayList<ThumbnailJob>()

                        // Values are read with safe casts, so a wrong type falls back to the
                        // default and the item is skipped. Numbers go through Number.toInt, so
                        // Long or Double values from Dart are also accepted.
                        for ((i, it) in items.withIndex()) {
                            val assetId = it["assetId"] as? String
                            val slot = (it["slot"] as? Number)?.toInt() ?: -1
                            val w = (it["width"] as? Number)?.toInt() ?: 0
                            val h = (it["height"] as? Number)?.toInt() ?: 0
                            val type = (it["type"] as? Number)?.toInt() ?: 0

                            if (assetId == null || slot < 0 || w <= 0 || h <= 0) {
                                continue
                            }

                            // An item whose slot cannot be acquired is skipped like an invalid
                            // one, and its flag stays false.
                            val req = ThumbnailHelper.acquireRequest(slot) ?: continue

                            // The job keeps its input index i, so a result can be written to outOk
                            // at the item's original position even when earlier items were
                            // skipped.
                            jobs.add(ThumbnailJob(i, assetId, req, w, h, type))
                        }

                        // If every item was skipped, the all-false list is the reply, and no tasks
                        // are submitted.
                        if (jobs.isEmpty()) {
                            result.success(outOk.toList())
                            return
                        }

                        // Batch completion aggregator
                        val remaining = AtomicInteger(jobs.size)

                        for (job in jobs) {
                            ThumbnailHelper.submitThumbnailTask(
                                job.width,
                                job.height,
                                job.request,
                                ThumbnailLoader2(
                                    job,
                                    ctx
                                ),
                                BatchCompletionCallback(outOk, job, remaining, result)
                            )
                        }
                    }

                    "requestBytes" -> {
                        val assetId = call.argument<String>("assetId")
                        val targetWidth = call.argument<Int>("width") ?: 0
                        val targetHeight = call.argument<Int>("height") ?: 0
                        val typeVal = call.argument<Int>("type") ?: 0
                        val format = call.argument<String>("format") ?: "jpeg"
                        // Quality arrives as a fraction and becomes a percentage clamped to
                        // 0..100: the default 0.85 gives 85, 1.2 gives 120 and then 100, and
                        // because toInt truncates, 0.29 gives 28 (0.29 * 100 is 28.999… as a
                        // double).
                        val quality = (((call.argument<Double>("quality"))?:0.85) * 100).toInt().coerceIn(0, 100)

                        // Bad input answers null, not false, because this method replies with
                        // bytes.
                        if (assetId == null || targetWidth <= 0 || targetHeight <= 0) {
                            result.success(null)
                            return
                        }

                        val ctx = ThumbnailHelper.context
                        if (ctx == null) {
                            result.success(null)
                            return
                        }

                        // The result goes to ThumbnailTask, and this handler returns without
                        // replying.
                        ThumbnailHelper.threadPool.execute(
                            ThumbnailTask(
                                assetId,
                                typeVal,
                                ctx,
                                targetWidth,
                                targetHeight,
                                format,
                                quality,
                                result
                            )
                        )
                    }

                    "requestBytesBatch" -> {
                        val assetIds = call.argument<List<String>>("assetIds") ?: emptyList()
                        val targetWidth = call.argument<Int>("width") ?: 0
                        val targetHeight = call.argument<Int>("height") ?: 0
                        val format = call.argument<String>("format") ?: "jpeg"
                        val quality = (((call.argument<Double>("quality"))?:0.85) * 100).toInt().coerceIn(0, 100)

                        val ctx = ThumbnailHelper.context
                        // One nullable slot per asset id; the early reply below sends this list of
                        // nulls, so Dart always gets one entry per requested id.
                        val out = arrayOfNulls<ByteArray>(assetIds.size)
                        if (ctx == null || assetIds.isEmpty() || targetWidth <= 0 || targetHeight <= 0) {
                            result.success(out.toList())
                            return
                        }

                        // The counter starts at the number of ids, and every ImageThumbTask shares
                        // it along with the out array, its own index i and the one result.
                        val remaining = AtomicInteger(assetIds.size)

                        for (i in assetIds.indices) {
                            val assetId = assetIds[i]
                            ThumbnailHelper.threadPool.execute(
                                ImageThumbTask(
                                    ctx,
                                    assetId,
                                    targetWidth,
                                    targetHeight,
                                    out,
                                    i,
                                    format,
                                    quality,
                                    remaining,
                                    result
                                )
                            )
                        }
                    }

                    "initTexturePool" -> {
                        val size = call.argument<Int>("size") ?: 0
                        if (size <= 0) {
                            // A zero or missing size answers an empty id list instead of an error,
                            // and the current pool is left untouched.
                            result.success(listOf<Long>())
                            return
                        }

                        // Clear old pool if any
                        ThumbnailHelper.releasePending()

                        val surfaces = ArrayList<TextureSurface>()
                        for (slot in 0 until size) {
                            try {
                                // Producers use the manual surface lifecycle, and each
                                // TextureSurface records its slot number and the generation that
                                // ThumbnailHelper holds at creation time.
                                val producer = renderer.createSurfaceProducer(TextureRegistry.SurfaceLifecycle.manual)
                                surfaces.add(
                                    TextureSurface(producer, slot, ThumbnailHelper.generation)
                                )
                                producer.handlesCropAndRotation()
                            } catch (e: Throwable) {
                                // release partial pool
                                for (pooled in surfaces) {
                                    // On failure, every producer created so far is marked released
                                    // before release is called, so the flag is set even when
                                    // release throws. Errors during cleanup are swallowed, so the
                                    // error reply is still sent.
                                    if (pooled.released) {
                                        continue
                                    }
                                    pooled.released = true
                                    try {
                                        if (pooled.producer.handlesCropAndRotation()) {
                                            pooled.producer.surface
                                        }
                                    } catch (ignored: Throwable) {
                                    }
                                    try {
                                        pooled.producer.release()
                                    } catch (ignored: Throwable) {
                                    }
                                }
                                result.error(
                                    "texture_pool_init_failed",
                                    "Unable to initialize texture pool",
                                    null
                                )
                                return
                            }
                        }

                        // The shared pool is replaced only after every producer was created, so a
                        // failed init never installs a partial pool.
                        ThumbnailHelper.pendingRequests = surfaces

                        // Return ids to Dart
                        result.success(surfaces.map { it.textureId })
                    }

                    "downsampleFile" -> {
                        val inPath = call.argument<String>("path")
                        val outPath = call.argument<String>("outPath")
                        val maxPixelSize = call.argument<Int>("maxPixelSize") ?: 0
                        // Here the clamp starts at 1, so 0.0 gives 1, and the 0.90 default gives
                        // 90.
                        val quality = (((call.argument<Double>("quality"))?:0.90) * 100).toInt().coerceIn(1, 100)

                        // A missing path or a non-positive maxPixelSize answers false without
                        // starting any work.
                        if (inPath.isNullOrEmpty() || outPath.isNullOrEmpty() || maxPixelSize <= 0) {
                            result.success(false)
                            return
                        }

                        ThumbnailHelper.threadPool.execute(
                            BackgroundTask(inPath, outPath, maxPixelSize, quality, result)
                        )
                    }

                    "prewarm" -> {
                        val assetIds = call.argument<List<String>>("assetIds") ?: emptyList()
                        // Prewarm falls back to 200 x 200, unlike the other calls, which reject a
                        // missing size.
                        val targetWidth = call.argument<Int>("width") ?: 200
                        val targetHeight = call.argument<Int>("height") ?: 200
                        // Without a types list, each asset id gets type 0, one entry per id.
                        val type = call.argument<List<Int>>("types") ?: assetIds.map { 0 }

                        val ctx = ThumbnailHelper.context
                        if (ctx ==null || assetIds.isEmpty()) {
                            result.success(null)
                            return
                        }

                        // Snapshot the current generation for the task
                        val gen = ThumbnailHelper.cancelGeneration
                        ThumbnailHelper.singleExecutor.execute(
                            ThumbnailLoadTask(
                                assetIds,
                                gen,
                                type,
                                ctx,
                                targetWidth,
                                targetHeight
                            )
                        )

                        // The reply is sent at once; prewarm runs in the background and its
                        // outcome is never reported through this result.
                        result.success(null)
                    }

                    "requestTextureForFile" -> {
                        val filePath = call.argument<String>("path")
                        val slot = call.argument<Int>("slot") ?: -1
                        val targetWidth = call.argument<Int>("width") ?: 0
                        val targetHeight = call.argument<Int>("height") ?: 0

                        if (filePath == null || slot < 0 || targetWidth <= 0 || targetHeight <= 0) {
                            result.success(false)
                            return
                        }

                        // File textures use the same slot pool as asset textures, so this call can
                        // only succeed after initTexturePool.
                        val holder = ThumbnailHelper.acquireRequest(slot)
                        if (holder == null) {
                            result.success(false)
                            return
                        }

                        // ThumbnailDecoder decodes from a file path instead of an asset id, and
                        // BoolSuccessListener receives the result, so this handler does not reply
                        // here.
                        ThumbnailHelper.submitThumbnailTask(
                            targetWidth,
                            targetHeight,
                            holder,
                            ThumbnailDecoder(
                                filePath,
                                targetWidth,
                                targetHeight
                            ),
                            BoolSuccessListener(result)
                        )
                    }

                    "cancelPrewarm" -> {
                        ThumbnailHelper.cancelAll()
                        result.success(null)
                    }

                    "releaseTexturePool" -> {
                        ThumbnailHelper.releasePending()
                        result.success(null)
                    }

                    "dispose" -> {
                        // Dispose in this mode calls cancelAll, the same as cancelPrewarm, and
                        // does not release the texture pool; releaseTexturePool does that.
                        ThumbnailHelper.cancelAll()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
