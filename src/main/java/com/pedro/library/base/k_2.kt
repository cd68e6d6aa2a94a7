package com.pedro.library.base

import app.callbacks.TaggedDispatcher
import capture.CaptureClosedException
import capture.ScreenController
import capture.ScreenSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import io.flutter.FlutterInjector
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import java.util.concurrent.CompletableFuture
import app.rtc3.WhepClient
import qoe.QoeRuntime
import session.RtcSession
import app.rtc4.ValueMapper
import tasks.InvokeRunnable

/** Two-argument function whose behaviour is selected by [a]; [b] is the captured receiver. */
class k_2(@JvmField val b: Any, @JvmField val a: Int) : (Any?, Any?) -> Any? {
  override fun invoke(p1: Any?, p2: Any?): Any? {
      when (a) {
          0 -> return StreamBase.l(b as StreamBase, p1 as Int, p2 as Int)
          // kotlinx.coroutines' SafeCollector.checkContext fold (library-internal); the served library does this itself.
          1 -> throw UnsupportedOperationException("SafeCollector.checkContext is done by kotlinx.coroutines")
          2 -> return VideoPlayerPlugin.a(b as FlutterInjector, p1 as String, p2 as String);
          3 -> {
              val result = b as MethodChannel.Result;
              result.success(mapOf(*arrayOf<Pair<String, Any>>(
                      Pair("textureId", p1 as Long), Pair("rotation", p2 as Int))));
              return Unit;
          }
          4 -> {
              val client = b as WhepClient;
              val width = p1 as Int;
              val height = p2 as Int;
              client.frameSink?.invoke(width, height);
              return Unit;
          }
          5 -> {
              @Suppress("UNCHECKED_CAST")
              val deferred = b as CompletableDeferred<Unit>;
              val error = p2 as Throwable?;
              // A null throwable means success, so the result completes with Unit.
              if (error == null) {
                  deferred.complete(Unit);
              }
              else {
                  deferred.completeExceptionally(error);
              }
              return Unit;
          }
          6 -> {
              val session1 = b as RtcSession;
              val delayMs = p1 as Long;
              val postDecode = InvokeRunnable(p2 as () -> Any?, 15)
              // The returned dispatcher holds both the session and the same runnable that was
              // posted.
              session1.mainHandler.postDelayed(postDecode, delayMs)
              return TaggedDispatcher(18, session1, postDecode);
          }
          7 -> {
              val rt = b as QoeRuntime;
              // The QoE delayed-task scheduler: runs the task on the runtime's scope after the delay.
              val delayMs = p1 as Long
              val task = p2 as () -> Any?
              rt.scope.launch { delay(delayMs); task() }
              return Unit;
          }
          8 -> {
              val sess = b as ScreenSession;
              val value = p1 as Boolean?;
              val rawError = p2 as Throwable?;
              // A closed capture is not reported as a failure; the caller receives the release
              // future, mapped through the value mapper, instead.
              if (rawError is CaptureClosedException) {
                  return sess.releaseFuture.thenApply<Any?> { ValueMapper(12).invoke(it) }
              }
              return if (rawError == null) CompletableFuture.completedFuture(value) else {
                  val failed = CompletableFuture<Any?>();
                  failed.completeExceptionally(rawError);
                  failed
              }
          }
          9 -> {
              val ctrl = b as ScreenController;
              val delayMs = p1 as Long;
              val postDecode = InvokeRunnable(p2 as () -> Any?, 19)
              // The returned dispatcher holds both the controller and the same runnable that was
              // posted.
              ctrl.handler.postDelayed(postDecode, delayMs)
              return TaggedDispatcher(21, ctrl, postDecode);
          }
          10 -> {
              val chars = b as CharArray;
              val idx = (p1 as CharSequence).indexOfAny(chars, p2 as Int, false);
              // A matched character always has length 1, e.g. a hit at 4 gives (4, 1).
              return if (idx < 0) null else Pair(idx, 1);
          }
          else -> {
              val strings = b as List<String>;
              val text = p1 as CharSequence;
              val prevIndex = p2 as Int;
              var found: Pair<Any, Any?>? = null;
              // With one candidate a plain substring search is enough, so no per-position scan is
              // needed.
              if (strings.size == 1) {
                  val single = strings.single();
                  val idx = text.indexOf(single, prevIndex, false);
                  if (idx >= 0) {
                      found = Pair(idx, single);
                  }
              } else {
                  // A negative start index is clamped to 0.
                  val start = if (prevIndex < 0) 0 else prevIndex;
                  val indices = start..text.length;
                  val step = indices.step;
                  val last = indices.last;
                  if (step > 0 && start <= last || step < 0 && last <= start) {
                      var i = start;
                      while (true) {
                          // The first string in list order that matches at a position wins, even
                          // when a longer candidate would also match there.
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
              // The matched string is replaced by its length, e.g. "ab" found at 3 gives (3, 2).
              return if (found == null) null else Pair(found.first, (found.second as String).length);
          }
      }
  }
}
