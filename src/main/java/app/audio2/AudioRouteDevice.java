/*
 * Immutable id and type pair for an audio route device, equal and hashed by both fields.
 */
package app.audio2;

import unnamed.StringFormat;

public final class AudioRouteDevice {
    public final int id;
    public final int type;

    public AudioRouteDevice(int id, int type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioRouteDevice)) {
            return false;
        }
        AudioRouteDevice other = (AudioRouteDevice) obj;
        if (this.id != other.id) {
            return false;
        }
        return this.type == other.type;
    }

    @Override
    public final int hashCode() {
        // Equals 31 * id + type, so id 2 with type 3 hashes to 65; equal devices always share a
        // hash.
        return Integer.hashCode(this.type) + (Integer.hashCode(this.id) * 31);
    }

    @Override
    public final String toString() {
        return StringFormat.withTwoInts(this.id, "AudioRouteDevice(id=", this.type, ", type=", ")");
    }
}
