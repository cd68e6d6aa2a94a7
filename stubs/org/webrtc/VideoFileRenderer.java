// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Writes the I420 frames it is given to a .y4m file. */
public class VideoFileRenderer implements VideoSink {
    private final FileOutputStream videoOutFile;
    private final int outputFileWidth;
    private final int outputFileHeight;
    private int frames;

    /**
     * The sharedContext argument is ignored in this stub, and frames are written on the calling
     * thread, while WebRTC's renderer uses that context on its own render and file threads.
     */
    public VideoFileRenderer(String outputFile, int outputFileWidth, int outputFileHeight, EglBase.Context sharedContext) throws IOException {
        if (outputFileWidth % 2 == 1 || outputFileHeight % 2 == 1) {
            throw new IllegalArgumentException("Does not support uneven width or height");
        }
        this.outputFileWidth = outputFileWidth;
        this.outputFileHeight = outputFileHeight;
        videoOutFile = new FileOutputStream(outputFile);
        videoOutFile.write(("YUV4MPEG2 C420 W" + outputFileWidth + " H" + outputFileHeight + " Ip F30:1 A1:1\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes the frame's I420 copy (it must have the file's size) and releases it. */
    @Override
    public synchronized void onFrame(VideoFrame frame) {
        d(this, frame.getBuffer().toI420(), frame);
    }

    /** Body of the file write: one FRAME record of the buffer's planes; the buffer is released. */
    public static void d(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
        try {
            // This stub rejects a frame whose size differs from the file, while WebRTC's renderer
            // crops and scales each frame to the file size before writing.
            if (buffer.getWidth() != renderer.outputFileWidth || buffer.getHeight() != renderer.outputFileHeight) {
                throw new IllegalArgumentException("Frame size " + buffer.getWidth() + "x" + buffer.getHeight()
                        + " differs from the file size " + renderer.outputFileWidth + "x" + renderer.outputFileHeight);
            }
            synchronized (renderer) {
                renderer.videoOutFile.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
                writePlane(renderer.videoOutFile, buffer.getDataY(), buffer.getStrideY(), buffer.getWidth(), buffer.getHeight());
                int chromaWidth = (buffer.getWidth() + 1) / 2;
                int chromaHeight = (buffer.getHeight() + 1) / 2;
                writePlane(renderer.videoOutFile, buffer.getDataU(), buffer.getStrideU(), chromaWidth, chromaHeight);
                writePlane(renderer.videoOutFile, buffer.getDataV(), buffer.getStrideV(), chromaWidth, chromaHeight);
                renderer.frames++;
            }
        } catch (IOException e) {
            throw new RuntimeException("Error writing video to disk", e);
        } finally {
            buffer.release();
        }
    }

    private static void writePlane(FileOutputStream out, ByteBuffer plane, int stride, int width, int height) throws IOException {
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            plane.position(y * stride);
            plane.get(row, 0, width);
            out.write(row);
        }
    }

    public synchronized void release() {
        try {
            videoOutFile.close();
        } catch (IOException e) {
            throw new RuntimeException("Error closing output file", e);
        }
    }
}
