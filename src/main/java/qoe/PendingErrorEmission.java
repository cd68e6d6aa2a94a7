/*
 * Value object holding an event type, its field map and an occurrence count, as built by
 * PendingError.toEmission.
 */
package qoe;

import java.util.LinkedHashMap;
import unnamed.StringFormat;

public final class PendingErrorEmission {
    public final String eventType;
    public final LinkedHashMap fields;
    public final int occurrenceCount;

    public PendingErrorEmission(String eventType, LinkedHashMap fields, int occurrenceCount) {
        this.eventType = eventType;
        this.fields = fields;
        this.occurrenceCount = occurrenceCount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PendingErrorEmission) {
                PendingErrorEmission that = (PendingErrorEmission) other;
                // All three fields take part; the maps are compared with map equality, which
                // ignores insertion order.
                return eventType.equals(that.eventType)
                        && fields.equals(that.fields)
                        && occurrenceCount == that.occurrenceCount;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes (31*eventType + fields)*31 + occurrenceCount; Integer.hashCode returns the int
        // itself, so a count of 4 adds 4.
        return Integer.hashCode(occurrenceCount) + (fields.hashCode() + eventType.hashCode() * 31) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PendingErrorEmission(eventType=");
        builder.append(eventType);
        builder.append(", fields=");
        builder.append(fields);
        builder.append(", occurrenceCount=");
        // StringFormat.suffixInt finishes the text from the builder, the count and the closing
        // parenthesis.
        return StringFormat.suffixInt(occurrenceCount, ")", builder);
    }
}
