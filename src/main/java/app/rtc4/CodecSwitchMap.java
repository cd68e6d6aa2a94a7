/*
 * Builds int tables once at class load that map enum constants to switch case numbers starting at
 * 1, for video mode, call mode, camera facing and codec. Slots for constants that are not set stay
 * 0. Each store sits in its own try, so a NoSuchFieldError on one constant leaves the others
 * filled.
 */
package app.rtc4;

import com.pedro.encoder.input.video.CameraHelper;

import app.rtc3.VideoMode;

public abstract class CodecSwitchMap {
    public static final int[] $SwitchMap$app$rtc3$VideoMode;

    static {
        // Video mode and call mode slots are set by fixed index rather than through ordinal
        // lookups.
        int[] videoModes = new int[VideoMode.values().length];
        try {
            videoModes[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            videoModes[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            videoModes[2] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        int[] callModes = new int[CallMode.values().length];
        try {
            callModes[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            callModes[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        int[] facings = new int[CameraHelper.Facing.values().length];
        try {
            // FRONT maps to 1 and BACK to 2, and any other facing reads as 0.
            facings[CameraHelper.Facing.FRONT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            facings[CameraHelper.Facing.BACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        // Only the camera-facing table is stored; the other tables are built and discarded.
        $SwitchMap$app$rtc3$VideoMode = facings;
        int[] codecs = new int[VideoCodec.values().length];
        try {
            codecs[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            codecs[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
