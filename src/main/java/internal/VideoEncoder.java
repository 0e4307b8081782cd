package internal;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;

/**
 * Encodes frames to H.264 with MediaCodec and writes them to an MP4 file with MediaMuxer. The
 * output keeps the source's aspect ratio, its shorter side is size (never more than the source's),
 * and both sides are even, as YUV 4:2:0 needs. start may be called again for a new file.
 */
public class VideoEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000L;

    private final int bitRate;
    private final int frameRate;
    private final int size;
    int width;
    int height;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track;

    public VideoEncoder(int bitRate, int frameRate, int size) {
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.size = size;
    }

    public void setSourceSize(int sourceWidth, int sourceHeight) {
        final double scale = Math.min(1.0, (double) size / Math.min(sourceWidth, sourceHeight));
        this.width = (int) Math.round(sourceWidth * scale) & ~1;
        this.height = (int) Math.round(sourceHeight * scale) & ~1;
    }

    public void start(File file) throws IOException {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        track = -1;
    }

    /** Scales the frame to the output size and encodes it at the given time. */
    public void encodeFrame(Bitmap frame, long presentationTimeUs) {
        final int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            final byte[] yuv = toYuv420(Bitmap.createScaledBitmap(frame, width, height, true));
            codec.getInputBuffer(index).put(yuv);
            codec.queueInputBuffer(index, 0, yuv.length, presentationTimeUs, 0);
        }
        drain(false);
    }

    /** Ends the stream and completes the file; throws when the file could not be completed. */
    public void finish() {
        try {
            final int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
            muxer.stop();
        } finally {
            codec.release();
            muxer.release();
        }
    }

    /** Moves encoded samples to the muxer; at the end of the stream, until the codec says so. */
    private void drain(boolean endOfStream) {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            final int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config data is already in the output format the track was added with.
                if (info.size > 0 && track >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** ARGB pixels to planar YUV 4:2:0 (I420): the Y plane, then U and V at half size each way. */
    private static byte[] toYuv420(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        final byte[] yuv = new byte[w * h * 3 / 2];
        int u = w * h;
        int v = u + u / 4;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int c = argb[y * w + x];
                final int r = (c >> 16) & 0xff;
                final int g = (c >> 8) & 0xff;
                final int b = c & 0xff;
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
