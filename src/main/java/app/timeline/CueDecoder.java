/*
 * Decodes buffers of cue data into output buffers that carry parsed cues, using the Logger2 base
 * with two input buffers and two output buffers. The constructor requires every input buffer to be
 * available and gives each one 1024 bytes of capacity. decode passes the backing array of the
 * input to the CueParser, then copies the input's timing fields onto the output. Parse failures
 * come back as the returned exception rather than being thrown.
 */
package app.timeline;

import checks.Checks;
import decoding.DecoderInput;
import decoding.DecoderOutput;
import decoding.DecodingException;
import decoding.Logger2;
import subtitles.CueDecodeException;
import subtitles.CueInputBuffer;
import subtitles.CueOutputBuffer;
import subtitles.CueParser;
import subtitles.TimedDecoder;

import java.util.Objects;

public final class CueDecoder extends Logger2 implements TimedDecoder {
    public final CueParser parser;

    public CueDecoder(CueParser parser) {
        super(new CueInputBuffer[2], new CueOutputBuffer[2]);
        // The base class must not have handed out any input buffer yet, because the capacity loop
        // below reaches only those in availableInputBuffers.
        Checks.checkState(availableInputBufferCount == availableInputBuffers.length);
        for (DecoderInput buffer : availableInputBuffers) {
            buffer.ensureCapacity(1024);
        }
        this.parser = parser;
    }

    @Override
    public final DecoderInput createInputBuffer() {
        return new CueInputBuffer(1);
    }

    @Override
    public final DecoderOutput createOutputBuffer() {
        return new CueOutputBuffer(this);
    }

    @Override
    public final DecodingException createUnexpectedDecodeException(Throwable error) {
        return new CueDecodeException("Unexpected decode error", error);
    }

    @Override
    public final DecodingException decode(
            DecoderInput input, DecoderOutput output, boolean reset) {
        CueInputBuffer inputBuffer = (CueInputBuffer) input;
        CueOutputBuffer outputBuffer = (CueOutputBuffer) output;
        try {
            // Read input data.
            var inputBufferData = Objects.requireNonNull(inputBuffer.data);
            // Parsing starts at offset 0 and runs up to the limit, so the data must begin at index
            // 0 of a buffer that has a backing array, and the buffer position is ignored.
            var inputData = inputBufferData.array();
            int inputSize = inputBufferData.limit();
            // The reset flag clears the parser state before parsing, so no state carries over from
            // earlier input.
            if (reset) {
                parser.reset();
            }
            var cuesWithTiming = parser.parse(/* startOffset= */ 0, inputSize, inputData);
            // Construct output.
            long subsampleOffsetUs = inputBuffer.timeUs;
            long durationUs = inputBuffer.offsetUs;
            outputBuffer.timeUs = subsampleOffsetUs;
            outputBuffer.cues = cuesWithTiming;
            // Long.MAX_VALUE in offsetUs falls back to the input time; for example, timeUs 5000
            // with offsetUs Long.MAX_VALUE gives an output offsetUs of 5000.
            outputBuffer.offsetUs = durationUs != Long.MAX_VALUE ? durationUs : subsampleOffsetUs;
            outputBuffer.skipped = false;
            return null;
        } catch (CueDecodeException e) {
            // A null return means success, so the base class reads any non-null value as the
            // decode error.
            return e;
        }
    }

    @Override
    public final void setPositionUs(long unused) {

    }

}
