/*
 * Immutable connected-state value holding the participant count. Equality and hash use only that
 * count, so two instances with the same count are interchangeable.
 */
package app.rtc4;

import base.NullSafeEquals;
import unnamed.StringFormat;

public final class ConnectedState extends NullSafeEquals {
  public final int participantCount;

  public ConnectedState(int participantCount) {
    this.participantCount = participantCount;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ConnectedState)) return false;
    ConnectedState other = (ConnectedState) o;
    return this.participantCount == other.participantCount;
  }

  @Override
  public final int hashCode() {
    return Integer.hashCode(participantCount);
  }

  @Override
  public final String toString() {
    return StringFormat.format(participantCount, "Connected(participantCount=", ")");
  }
}
