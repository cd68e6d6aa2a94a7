/*
 * Describes an audio output profile: a format code, the largest channel count it supports and,
 * where available, its set of channel masks. One constructor derives the maximum count from the
 * masks; the other takes the count directly and leaves the masks null. The shared DEFAULT is built
 * once at class load, and its form depends on the API level. Equality and hashing cover all three
 * fields and allow null masks.
 */
package media.output;

import android.os.Build;

import immutable.GradeKind;
import immutable.SetBuilder;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public final class AudioProfile {
    public static final AudioProfile DEFAULT;
    public final GradeKind channelMasks;
    public final int format;
    public final int maxChannelCount;

    static {
        AudioProfile profile;
        // From API 33 the default profile lists the channel masks for 1 to 10 channels.
        if (Build.VERSION.SDK_INT >= 33) {
            SetBuilder setBuilder = new SetBuilder(4);
            for (int i = 1; i <= 10; i++) {
                setBuilder.add(app.codec.ArrayContainsUtil.channelMaskForCount(i));
            }
            profile = new AudioProfile(2, setBuilder.build());
        } else {
            // Before API 33 no masks are listed, and the maximum count is fixed at 10.
            profile = new AudioProfile(2, 10);
        }
        DEFAULT = profile;
    }

    public AudioProfile(int format, Set set) {
        this.format = format;
        this.channelMasks = GradeKind.copyOf(set);
        Iterator iterator = this.channelMasks.unmodifiableIterator();
        // Each mask's channel count is its number of set bits, and the largest is kept. For
        // example, masks 0x3 (2 bits) and 0x3F (6 bits) give 6; an empty set gives 0.
        int maxCount = 0;
        while (iterator.hasNext()) {
            maxCount = Math.max(maxCount, Integer.bitCount(((Integer) iterator.next()).intValue()));
        }
        this.maxChannelCount = maxCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An instanceof check is enough here because the class is final.
        if (!(obj instanceof AudioProfile)) {
            return false;
        }
        AudioProfile other = (AudioProfile) obj;
        return this.format == other.format && this.maxChannelCount == other.maxChannelCount && Objects.equals(this.channelMasks, other.channelMasks);
    }

    @Override
    public final int hashCode() {
        // Null masks hash as 0, matching the null-tolerant comparison in equals.
        int result = (this.format * 31) + this.maxChannelCount;
        GradeKind masks = this.channelMasks;
        return (result * 31) + (masks == null ? 0 : masks.hashCode());
    }

    @Override
    public final String toString() {
        return "AudioProfile[format=" + this.format + ", maxChannelCount=" + this.maxChannelCount + ", channelMasks=" + this.channelMasks + "]";
    }

    public AudioProfile(int format, int maxChannelCount) {
        this.format = format;
        this.maxChannelCount = maxChannelCount;
        this.channelMasks = null;
    }
}
