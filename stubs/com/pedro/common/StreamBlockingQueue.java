// Stand-in for RootEncoder's StreamBlockingQueue (com.pedro.common), whose library is not served;
// only the statics the app calls (R8 names of its comparator lambdas) are here.
package com.pedro.common;

import com.pedro.common.frame.MediaFrame;
import java.util.Comparator;
import kotlin.jvm.functions.Function2;

public final class StreamBlockingQueue {
  private StreamBlockingQueue() {}

  /** Orders by timestamp, oldest first. */
  public static int f(MediaFrame first, MediaFrame second) {
    return Long.compare(first.timestamp, second.timestamp);
  }

  /** Orders by timestamp and, for equal timestamps, video before audio. */
  public static int b(MediaFrame first, MediaFrame second) {
    int byTime = Long.compare(first.timestamp, second.timestamp);
    return byTime != 0 ? byTime : first.type.compareTo(second.type);
  }

  /** Orders by timestamp, newest first. */
  public static int c(MediaFrame first, MediaFrame second) {
    return Long.compare(second.timestamp, first.timestamp);
  }

  /** Compares with the owner's ordering (a Comparator or a two-argument function giving an int). */
  public static int a(Object owner, Object first, Object second) {
    return compareWith(owner, first, second);
  }

  /** As {@link #a}, with the operands swapped, so the order is reversed. */
  public static int d(Object owner, Object first, Object second) {
    return compareWith(owner, second, first);
  }

  /** As {@link #a}; equal elements keep their order. */
  public static int e(Object owner, Object first, Object second) {
    return compareWith(owner, first, second);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compareWith(Object owner, Object first, Object second) {
    if (owner instanceof Comparator) {
      return ((Comparator) owner).compare(first, second);
    }
    Object result = ((Function2) owner).invoke(first, second);
    return ((Number) result).intValue();
  }
}
