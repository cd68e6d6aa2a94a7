// Stand-in for RootEncoder's GlStreamInterface (com.pedro.library.view), whose library is not
// served; GL rendering is left out, the filter chain, rotation and input texture are kept.
package com.pedro.library.view;

import android.graphics.SurfaceTexture;
import com.pedro.library.util.Filter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

public class GlStreamInterface {
  protected final List<Object> filters = new ArrayList<>();
  protected volatile SurfaceTexture surfaceTexture;
  protected volatile int streamRotation;
  protected volatile boolean autoRotation = true;

  public List<Object> getFilters() { synchronized (filters) { return new ArrayList<>(filters); } }
  public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }
  public int getStreamRotation() { return streamRotation; }

  /** GL-thread step that the caller waits on: releases the latch once reached. */
  public static void a(GlStreamInterface gl, CountDownLatch latch) {
    latch.countDown();
  }

  /** Applies one change to the filter chain. */
  public static void b(GlStreamInterface gl, Filter filter) {
    synchronized (gl.filters) {
      List<Object> list = gl.filters;
      switch (filter.filterAction) {
        case SET: list.clear(); list.add(filter.filterRender); break;
        case SET_INDEX: list.set(filter.position, filter.filterRender); break;
        case ADD: list.add(filter.filterRender); break;
        case ADD_INDEX: list.add(filter.position, filter.filterRender); break;
        case CLEAR: list.clear(); break;
        case REMOVE: list.remove(filter.filterRender); break;
        case REMOVE_INDEX: list.remove(filter.position); break;
      }
    }
  }

  /** Takes the input texture and completes the future with it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void f(GlStreamInterface gl, SurfaceTexture texture, CompletableFuture future) {
    gl.surfaceTexture = texture;
    if (future != null) future.complete(texture);
  }

  /** The device rotation changed; follows it while auto rotation is on. */
  public static void h(GlStreamInterface gl, int rotation, boolean isPortrait) {
    if (gl.autoRotation) gl.streamRotation = rotation;
  }
}
