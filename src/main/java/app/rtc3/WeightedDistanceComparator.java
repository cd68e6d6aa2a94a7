/*
 * Orders camera format candidates by a size score, smallest first. The score is twice the gap
 * between the longer side and targetHeight plus the gap between the shorter side and targetWidth,
 * so the long side counts double and orientation is ignored.
 */
package app.rtc3;

import java.util.Comparator;

public final class WeightedDistanceComparator implements Comparator {
    public final int targetHeight;
    public final int targetWidth;

    public WeightedDistanceComparator(int targetHeight, int targetWidth) {
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int result;
        CameraFormatCandidate cameraFormatCandidate = (CameraFormatCandidate) obj;
        int iAbs = Math.abs(Math.max(cameraFormatCandidate.width, cameraFormatCandidate.height) - this.targetHeight) * 2;
        Integer numValueOf = Integer.valueOf(iAbs + Math.abs(Math.min(cameraFormatCandidate.width, cameraFormatCandidate.height) - this.targetWidth));
        CameraFormatCandidate cameraFormatCandidate2 = (CameraFormatCandidate) obj2;
        int iAbs2 = Math.abs(Math.max(cameraFormatCandidate2.width, cameraFormatCandidate2.height) - this.targetHeight) * 2;
        // E.g. with targets 1280 and 720: 1280x720 scores 0, 640x480 scores 1280+240=1520, and
        // 1920x1080 scores 1280+360=1640, so 640x480 sorts before 1920x1080.
        result = kotlin.comparisons.ComparisonsKt.compareValues(numValueOf, Integer.valueOf(iAbs2 + Math.abs(Math.min(cameraFormatCandidate2.width, cameraFormatCandidate2.height) - this.targetWidth)));
        return result;
    }
}
