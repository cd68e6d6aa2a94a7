/*
 * Two timestamp modes, CLOCK and BUFFER, exposed as a cached Kotlin EnumEntries list.
 */
package com.pedro.encoder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TimestampMode {
  CLOCK, BUFFER;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries getEntries() {
    return $ENTRIES;
  }
}
