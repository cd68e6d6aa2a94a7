/*
 * Runs one of several two-argument behaviours chosen by `a`. Each behaviour casts the captured
 * receiver `b` and both arguments to the types it expects. The behaviours check flow emission
 * contexts, reply to or forward video-player and stream calls, post delayed actions on a handler,
 * turn an error-or-value pair into a deferred or future, and search text for characters or
 * strings. Calls share no state beyond `b` and `a`, so a receiver paired with the wrong `a` fails
 * at its first cast.
 */
package com.pedro.library.base

import app.callbacks.TaggedDispatcher
import capture.CaptureClosedException
import capture.ScreenController
import capture.ScreenSession
import context.ContextElement
import kotlinx.coroutines.CompletableDeferred
import app.core2.CoroutineHelpers
import coroutines.DisposableBuffer
import coroutines.DoubleLongRecord
import coroutines.JobKey
import coroutines.SevenFieldRecord
import flow.CountdownConfig
import functions.Action
import functions.BiFunction
import io.flutter.FlutterInjector
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import java.util.concurrent.CompletableFuture
import lang.UnitValue
import app.rtc3.MediaWatchdogCoroutine
import app.rtc3.WhepClient
import qoe.QoeRuntime
import scope.PhaseKind
import session.RtcSession
import app.rtc4.ValueMapper
import tasks.InvokeRunnable

/** Two-argument function whose behaviour is selected by [a]; [b] is the captured receiver. */
class k_2(@JvmField val b: Any, @JvmField val a: Int) : BiFunction {
  override fun invoke(p1: Any?, p2: Any?): Any? {
      when (a) {
          0 -> return StreamBase.l(b as StreamBase, p1 as Int, p2 as Int)
          1 -> {
              // Compares one element of the emitting context with the collector's context under
              // the same key. It returns the running count plus one on a match, or Int.MIN_VALUE
              // when a non-job element differs.
              val rc = b as CountdownConfig;
              var count = p1 as Int;
              val emitted = p2 as ContextElement;
              val key = emitted.key;
              val expected = rc.collectContext.get(key);
              if (key === JobKey.INSTANCE) {
                  val contexts = expected as DisposableBuffer?;
                  var child: DisposableBuffer? = emitted as DisposableBuffer?;
                  // Walk up through scope coroutines until the collector's job is reached.
                  while (true) {
                      // A null starting element, or a parent chain that runs out, ends the walk
                      // with null. That passes the check below only when the collector's job is
                      // also null.
                      if (child == null) {
                          child = null;
                          break;
                      }
                      // The walk stops at the collector's own job or at the first job that is not
                      // a PhaseKind scope. Only scope jobs are climbed through to their parents.
                      if (child === contexts || child !is PhaseKind) {
                          break;
                      }
                      val parent = (child as PhaseKind);
                      child = (DoubleLongRecord.parentHandleUpdater.get(parent) as SevenFieldRecord?)?.parent;
                  }
                  // Ending anywhere other than the collector's job means the emission came from a
                  // different coroutine, so this throws instead of counting.
                  if (child !== contexts) {
                      throw IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                              child + ", expected child of " + contexts +
                              ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                              .toString());
                  }
                  // A job element adds to the count only when the collector has a job. When both
                  // are null the count stays the same.
                  if (contexts != null) {
                      count++;
                  }
              } else {
                  // The comparison is by identity. For example, a running count of 2 with a
                  // different dispatcher element returns Int.MIN_VALUE.
                  if (emitted !== expected) {
                      return Int.MIN_VALUE;
                  }
                  count++;
              }
              return count;
          }
          2 -> return VideoPlayerPlugin.a(b as FlutterInjector, p1 as String, p2 as String);
          3 -> {
              val result = b as MethodChannel.Result;
              result.success(mapOf(*arrayOf<Pair<String, Any>>(
                      Pair("textureId", p1 as Long), Pair("rotation", p2 as Int))));
              return UnitValue.INSTANCE;
          }
          4 -> {
              val client = b as WhepClient;
              val width = p1 as Int;
              val height = p2 as Int;
              // With no frame sink set, the size change is dropped.
              client.frameSink?.invoke(width, height);
              return UnitValue.INSTANCE;
          }
          5 -> {
              @Suppress("UNCHECKED_CAST")
              val deferred = b as CompletableDeferred<Unit>;
              val error = p2 as Throwable?;
              // The first argument is ignored. A null error completes the deferred normally, and
              // any other value fails it with that error.
              if (error == null) {
                  deferred.complete(UnitValue.INSTANCE);
              }
              else {
                  deferred.completeExceptionally(error);
              }
              return UnitValue.INSTANCE;
          }
          6 -> {
              val session1 = b as RtcSession;
              val delayMs = p1 as Long;
              // This same runnable instance is posted and also given to the returned
              // TaggedDispatcher, so both refer to the same object.
              val postDecode = InvokeRunnable(p2 as Action, 15)
              session1.mainHandler.postDelayed(postDecode, delayMs)
              return TaggedDispatcher(18, session1, postDecode);
          }
          7 -> {
              val rt = b as QoeRuntime;
              CoroutineHelpers.iceGathering(rt.scope, null, MediaWatchdogCoroutine(rt, p1 as Long, p2 as Action, null), 3);
              return UnitValue.INSTANCE;
          }
          8 -> {
              val sess = b as ScreenSession;
              val value = p1 as Boolean?;
              val rawError = p2 as Throwable?;
              // A closed-capture error is not passed on. The result comes from the session's
              // release future, mapped through ValueMapper(12).
              if (rawError is CaptureClosedException) {
                  return sess.releaseFuture.thenApply<Any?> { ValueMapper(12).invoke(it) }
              }
              // Without an error, the future completes with the value, which may be null.
              return if (rawError == null) CompletableFuture.completedFuture(value) else {
                  val failed = CompletableFuture<Any?>();
                  failed.completeExceptionally(rawError);
                  failed
              }
          }
          9 -> {
              val ctrl = b as ScreenController;
              val delayMs = p1 as Long;
              val postDecode = InvokeRunnable(p2 as Action, 19)
              ctrl.handler.postDelayed(postDecode, delayMs)
              return TaggedDispatcher(21, ctrl, postDecode);
          }
          10 -> {
              val chars = b as CharArray;
              // The search starts at the index in p2. It returns the first match's position with
              // length 1, or null when no listed character occurs.
              val idx = (p1 as CharSequence).indexOfAny(chars, p2 as Int, false);
              return if (idx < 0) null else Pair(idx, 1);
          }
          else -> {
              val strings = b as List<String>;
              val text = p1 as CharSequence;
              val prevIndex = p2 as Int;
              var found: Pair<Any, Any?>? = null;
              // With one string, the plain indexOf search is used from the given index.
              if (strings.size == 1) {
                  val single = strings.single();
                  val idx = text.indexOf(single, prevIndex, false);
                  if (idx >= 0) {
                      found = Pair(idx, single);
                  }
              } else {
                  // A negative start is clamped to 0. The range includes text.length, so an empty
                  // string can match at the very end.
                  val start = if (prevIndex < 0) 0 else prevIndex;
                  val indices = start..text.length;
                  val step = indices.step;
                  val last = indices.last;
                  if (step > 0 && start <= last || step < 0 && last <= start) {
                      var i = start;
                      while (true) {
                          // At each position the first string in list order wins. So ["b","bc"]
                          // against "bc" at 0 matches "b", not the longer "bc".
                          val matched = if (text is String) strings.firstOrNull { s ->
                              s.regionMatches(0, text, i, s.length, false) } else strings.firstOrNull { s ->
                              s.regionMatches(0, text, i, s.length, false) };
                          if (matched != null) {
                              found = Pair(i, matched);
                              break;
                          }
                          if (i == last) break;
                          i += step;
                      }
                  }
              }
              // The matched string becomes its length. For example, text "abc" with ["x","bc"]
              // from 0 yields Pair(1, 2).
              return if (found == null) null else Pair(found.first, (found.second as String).length);
          }
      }
  }
}
