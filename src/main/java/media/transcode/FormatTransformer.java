/*
 * Builds the output MediaFormat for a track from one or more input formats. In audio mode it fills
 * channel count, sample rate, bitrate and mime from an h_2 config, where -1 or Long.MIN_VALUE
 * means derive the value, and it always reports compressing. In video mode it picks a reference
 * input by aspect ratio and sizes the output through the configured Resizer. It returns
 * pass-through only when a single input already fits every limit; otherwise it writes a full
 * encoder format.
 */
package media.transcode;

import android.media.MediaFormat;

import com.google.protobuf.h_2;

import geometry.Size;

import java.util.ArrayList;

import transform.ResizedSize;
import transform.TransformStatus;

public final class FormatTransformer implements FormatStrategy {
    // 0: audio settings held in config, 1: video settings held in config
    public final int kind;
    /**
     * Must be set to an h_2 before an audio-mode transform runs, since the no-argument constructor
     * leaves it null; the other constructor sets an EncoderConfig.
     */
    public Object config;

    public FormatTransformer() {
        kind = 0;
    }

    @Override
    public final TransformStatus transform(ArrayList<MediaFormat> formats, MediaFormat format) {
        switch (kind) {
            case 0:
                {
                    h_2 audioConfig = (h_2) config;
                    int channelCount = audioConfig.a;
                    // -1 takes the largest channel count among the inputs; with no inputs it stays
                    // 0.
                    if (channelCount == -1) {
                        channelCount = 0;
                        for (MediaFormat input : formats) {
                            channelCount = Math.max(channelCount, input.getInteger("channel-count"));
                        }
                    }
                    int sampleRate = audioConfig.b;
                    // -1 takes the lowest input sample rate, so the output rate never exceeds any
                    // input's rate.
                    if (sampleRate == -1) {
                        sampleRate = Integer.MAX_VALUE;
                        for (MediaFormat input : formats) {
                            sampleRate = Math.min(sampleRate, input.getInteger("sample-rate"));
                        }
                    }
                    long bitrate;
                    // A lone input's own bitrate is kept only when every audio setting is left at
                    // its default.
                    if (formats.size() == 1 && audioConfig.a == -1 && audioConfig.b == -1
                            && audioConfig.c == Long.MIN_VALUE && formats.get(0).containsKey("bitrate")) {
                        bitrate = formats.get(0).getInteger("bitrate");
                    } else {
                        bitrate = audioConfig.c;
                        if (bitrate == Long.MIN_VALUE) {
                            // Estimate at 16 bits per sample scaled by 0.75: 44100 Hz stereo gives
                            // 16*44100*2*0.75 = 1058400.
                            bitrate = (long) ((long) 16 * sampleRate * channelCount * 0.75);
                        }
                    }
                    format.setString("mime", (String) audioConfig.d);
                    format.setInteger("sample-rate", sampleRate);
                    format.setInteger("channel-count", channelCount);
                    format.setInteger("bitrate", (int) bitrate);
                    if ("audio/mp4a-latm".equalsIgnoreCase((String) audioConfig.d)) {
                        // In MediaFormat's aac-profile values, 2 is AAC LC.
                        format.setInteger("aac-profile", 2);
                    }
                    return TransformStatus.COMPRESSING;
                }
            default:
                {
                    EncoderConfig videoConfig = (EncoderConfig) config;
                    // True only if every input already uses the target mime, compared without
                    // regard to case.
                    boolean sameMime = true;
                    for (MediaFormat input : formats) {
                        if (!input.getString("mime").equalsIgnoreCase(videoConfig.mimeType)) {
                            sameMime = false;
                            break;
                        }
                    }
                    int size = formats.size();
                    float[] ratios = new float[size];
                    boolean[] rotated = new boolean[size];
                    float ratioSum = 0.0F;
                    for (int index = 0; index < size; index++) {
                        MediaFormat input = formats.get(index);
                        float width = input.getInteger("width");
                        float height = input.getInteger("height");
                        // Rotations of 90 or 270 degrees swap width and height, so each ratio
                        // describes the displayed picture; 1920x1080 at 90 degrees gives 0.5625.
                        boolean isRotated = (input.containsKey("rotation-degrees")
                                ? input.getInteger("rotation-degrees") : 0) % 180 != 0;
                        rotated[index] = isRotated;
                        float ratio = isRotated ? height / width : width / height;
                        ratios[index] = ratio;
                        ratioSum += ratio;
                    }
                    // Pick the input whose aspect ratio is closest to the average
                    float averageRatio = ratioSum / size;
                    float bestDistance = Float.MAX_VALUE;
                    int bestIndex = 0;
                    // With ratios 1.78, 1.78 and 0.56 the average is about 1.37, and the first
                    // input wins the tie because the comparison is strict. At least one input is
                    // required, since formats.get(bestIndex) throws on an empty list.
                    for (int index = 0; index < size; index++) {
                        float distance = Math.abs(ratios[index] - averageRatio);
                        if (distance < bestDistance) {
                            bestIndex = index;
                            bestDistance = distance;
                        }
                    }
                    MediaFormat reference = formats.get(bestIndex);
                    int referenceWidth = reference.getInteger("width");
                    int referenceHeight = reference.getInteger("height");
                    boolean referenceRotated = rotated[bestIndex];
                    // inputSize is the reference's displayed size, with the rotation already
                    // applied.
                    ResizedSize inputSize = new ResizedSize(referenceRotated ? referenceHeight : referenceWidth,
                            !referenceRotated ? referenceHeight : referenceWidth);
                    Size outputSize;
                    try {
                        outputSize = videoConfig.resizer.resize(inputSize);
                    } catch (Exception e) {
                        throw new RuntimeException("Resizer error:", e);
                    }
                    int outWidth;
                    int outHeight;
                    // An exact ResizedSize fixes width and height directly. Any other Size gives
                    // major and minor lengths, oriented to match the input's landscape or portrait
                    // shape.
                    if (outputSize instanceof ResizedSize) {
                        ResizedSize exactSize = (ResizedSize) outputSize;
                        outWidth = exactSize.width;
                        outHeight = exactSize.height;
                    } else if (inputSize.width >= inputSize.height) {
                        outWidth = outputSize.major;
                        outHeight = outputSize.minor;
                    } else {
                        outWidth = outputSize.minor;
                        outHeight = outputSize.major;
                    }
                    // The size fits when the input's shorter side does not exceed the output's
                    // shorter side.
                    boolean sizeFits = inputSize.minor <= outputSize.minor;
                    int inputFrameRate = Integer.MAX_VALUE;
                    for (MediaFormat input : formats) {
                        if (input.containsKey("frame-rate")) {
                            inputFrameRate = Math.min(inputFrameRate, input.getInteger("frame-rate"));
                        }
                    }
                    // -1 records that no input reported a frame rate.
                    if (inputFrameRate == Integer.MAX_VALUE) {
                        inputFrameRate = -1;
                    }
                    int frameRate;
                    if (inputFrameRate > 0) {
                        // The output never exceeds the slowest input's rate: inputs at 24 and 60
                        // fps with a limit of 30 give 24.
                        frameRate = Math.min(inputFrameRate, videoConfig.frameRate);
                    } else {
                        frameRate = videoConfig.frameRate;
                    }
                    // Holds whenever the input rate is within the chosen rate, which includes the
                    // unknown -1 case.
                    boolean frameRateFits = inputFrameRate <= frameRate;
                    int intervalSum = 0;
                    int intervalCount = 0;
                    for (MediaFormat input : formats) {
                        if (input.containsKey("i-frame-interval")) {
                            intervalCount++;
                            intervalSum += input.getInteger("i-frame-interval");
                        }
                    }
                    // The rounded average of the input keyframe intervals must reach the
                    // configured interval; if no input reports one, -1 fits only a configured
                    // interval of -1 or less.
                    boolean intervalFits = (intervalCount > 0 ? Math.round((float) intervalSum / intervalCount) : -1)
                            >= videoConfig.iFrameInterval;
                    TransformStatus status;
                    // Pass-through needs a single input plus all four checks. Otherwise rotation
                    // is written as 0, because the output size already reflects the rotation.
                    if (formats.size() == 1 && sameMime && sizeFits && frameRateFits && intervalFits) {
                        status = TransformStatus.PASS_THROUGH;
                    } else {
                        format.setString("mime", videoConfig.mimeType);
                        format.setInteger("width", outWidth);
                        format.setInteger("height", outHeight);
                        format.setInteger("rotation-degrees", 0);
                        format.setInteger("frame-rate", frameRate);
                        format.setFloat("i-frame-interval", videoConfig.iFrameInterval);
                        format.setInteger("color-format", 2130708361);
                        // A bitrate of Long.MIN_VALUE is estimated at 0.14 bits per pixel per
                        // frame; 1280x720 at 30 fps gives 3870720.
                        long bitrate = videoConfig.bitrate;
                        format.setInteger("bitrate", (int) (bitrate == Long.MIN_VALUE
                                ? (long) (outWidth * 0.14F * outHeight * frameRate) : bitrate));
                        status = TransformStatus.COMPRESSING;
                    }
                    return status;
                }
        }
    }

    public FormatTransformer(EncoderConfig config) {
        kind = 1;
        this.config = config;
    }
}
