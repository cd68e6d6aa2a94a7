/*
 * Immutable pair of minimum and maximum video bitrate in kbps, with value equality; toString
 * prints it as DesiredVideoBitrate.
 */
package app.rtc3;

/**
 * 期望的视频比特率
 */
public final class VideoBitrateRange
{
    public final int minKbps;
    public final int maxKbps;

    public VideoBitrateRange(int minKbps, int maxKbps)
    {
        this.minKbps = minKbps;
        this.maxKbps = maxKbps;
    }

    @Override
    public String toString()
    {
        return "DesiredVideoBitrate(minKbps=" + this.minKbps + ", maxKbps=" + this.maxKbps + ")";
    }

    @Override
    public int hashCode()
    {
        int hash = Integer.hashCode(this.minKbps);
        // For example, min 300 and max 1500 give 300*31+1500 = 10800.
        return hash * 31 + Integer.hashCode(this.maxKbps);
    }

    @Override
    public boolean equals(Object other)
    {
        // Identical references are equal, and null or another type is not; otherwise both bounds
        // must match, so (300,1500) differs from (1500,300).
        if (this != other)
        {
            VideoBitrateRange range;
            if (other instanceof VideoBitrateRange)
            {
                range = (VideoBitrateRange) other;

            }
            else
            {
                return false;
            }

            if (this.minKbps != range.minKbps)
            {
                return false;
            }

            if (this.maxKbps != range.maxKbps)
            {
                return false;
            }
        }
        return true;
    }

}
