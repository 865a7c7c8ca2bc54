/*
 * Shrinks videos in three steps. processOpenVideo reads a file's metadata and plans a
 * VideoEditedInfo, or returns null. scheduleVideoConvert queues that plan on one worker thread.
 * convert then decodes the picture onto the encoder's input surface and muxes the encoder output
 * into an MP4 at the cache path, followed by the untouched audio samples. Callbacks are posted to
 * the main looper from the worker in this order: start, progress updates, then success or failure.
 */
package com.lordara.lordara.videocompress;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.utils.AppUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Re-encodes videos before upload: the picture at a lower bit rate and the first two minutes
 * only, the sound copied as it is. Jobs run one after another off the main thread; the listener
 * is told on the main thread.
 */
public class MediaController {

    /**
     * For one job, onStartConvert comes first and exactly one of onSuccessConvert or
     * onFailedConvert comes last. Any onProgressConvert calls fall in between.
     */
    public interface VideoConvertProgressListener {
        void onStartConvert(VideoEditedInfo info);

        void onSuccessConvert(VideoEditedInfo info);

        void onFailedConvert(VideoEditedInfo info);

        /** @param progress share of the video done, 0 to 1 */
        void onProgressConvert(String id, float progress);
    }

    private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /** Bit rate of the re-encoded picture, in bits per second. */
    private static final int TARGET_BITRATE = 1500000;
    /** Longest video kept, in microseconds. */
    private static final long MAX_DURATION_US = 120 * 1000000L;
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps cycling through feeding, decoding and
     * draining instead of blocking on one stage.
     */
    private static final long TIMEOUT_US = 10000;

    private static MediaController instance;
    /**
     * One worker thread, so jobs run strictly in the order they were scheduled.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The class lock makes concurrent first calls share one instance.
     */
    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    /**
     * Plans the job for a video, or returns null when it needs none (its bit rate is already low
     * and it is no longer than two minutes) or cannot be read. endTime is -1 when the whole video
     * is kept, else the cut in microseconds.
     */
    public static VideoEditedInfo processOpenVideo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int width, height, rotation, bitrate;
        long durationMs;
        try {
            // Any failure to open or read the file makes the whole plan null. The retriever is
            // released either way.
            retriever.setDataSource(path);
            width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            bitrate = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            durationMs = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        // durationMs is in milliseconds. For example, 150000 ms × 1000 = 150,000,000 µs, which is
        // over the 120,000,000 µs limit.
        boolean tooLong = durationMs * 1000 > MAX_DURATION_US;
        // the encoder takes the decoded frames as they are, so their size must suit it
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0
                || (bitrate > 0 && bitrate <= TARGET_BITRATE && !tooLong)) {
            // A job is skipped when the size is missing or odd, or when the bit rate is known, at
            // most 1,500,000 and the video is short. For example, 1920×1080 at 1,200,000 bps for
            // 60 s gives null, while the same video at 3,000,000 bps gets a job. An unknown bit
            // rate (0) always gets a job.
            return null;
        }
        VideoEditedInfo info = new VideoEditedInfo();
        info.setOriginalPath(path);
        info.setOriginalWidth(width);
        info.setOriginalHeight(height);
        // The picture keeps its original size; only the bit rate and length change.
        info.setResultWidth(width);
        info.setResultHeight(height);
        info.setRotationValue(rotation);
        // For example, 3,000,000 becomes 1,500,000, and an unknown 0 also becomes 1,500,000.
        info.setBitrate(bitrate > 0 ? Math.min(bitrate, TARGET_BITRATE) : TARGET_BITRATE);
        info.setStartTime(0);
        info.setEndTime(tooLong ? MAX_DURATION_US : -1);
        // The output file is named by the info's id inside the temp directory.
        info.setCachePath(new File(FileUtil.getTempDir(), "video_" + info.getId() + ".mp4").getAbsolutePath());
        return info;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void scheduleVideoConvert(final VideoEditedInfo info, final VideoConvertProgressListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every post goes through the same handler from this one thread, so the listener
                // sees the callbacks in posting order.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartConvert(info);
                    }
                });
                final boolean ok = convert(info, listener);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onSuccessConvert(info);
                        } else {
                            listener.onFailedConvert(info);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the index of the first track whose MIME starts with the prefix, or -1 if none does.
     */
    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes the picture onto the encoder's input surface and writes what the encoder gives,
     * then copies the sound up to the same cut.
     */
    private boolean convert(final VideoEditedInfo info, final VideoConvertProgressListener listener) {
        // Nothing is written when the file has no video track. The finally block still releases
        // everything and deletes the cache file.
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null, encoder = null;
        MediaMuxer muxer = null;
        Surface surface = null;
        boolean ok = false;
        try {
            extractor.setDataSource(info.originalPath);
            int videoTrack = findTrack(extractor, "video/");
            int audioTrack = findTrack(extractor, "audio/");
            if (videoTrack < 0) {
                return false;
            }
            MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
            // Without a duration in the track format, progress is always reported as 0.
            final long duration = inFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // endTime of -1 (or 0) means no cut, so every sample passes the time check.
            long end = info.endTime > 0 ? info.endTime : Long.MAX_VALUE;

            MediaFormat outFormat = MediaFormat.createVideoFormat(MIME_AVC, info.resultWidth, info.resultHeight);
            // Surface colour format: frames come from the decoder's rendering, not from input
            // buffers.
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, info.bitrate);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            encoder = MediaCodec.createEncoderByType(MIME_AVC);
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec needs the input surface between configure and start, and the decoder
            // needs it before its own configure.
            surface = encoder.createInputSurface();
            encoder.start();
            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inFormat, surface, null, 0);
            decoder.start();
            muxer = new MediaMuxer(info.getCachePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Rotation is kept only as a hint in the container; the pixels are not turned.
            muxer.setOrientationHint(info.rotationValue);
            extractor.selectTrack(videoTrack);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int muxVideo = -1, muxAudio = -1;
            boolean started = false, inputDone = false, decodeDone = false, encodeDone = false;
            while (!encodeDone) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        long time = extractor.getSampleTime();
                        // The first sample past the cut, or the end of the track, ends the
                        // decoder's input with an empty end-of-stream buffer.
                        if (size < 0 || time > end) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int out = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    if (out >= 0) {
                        boolean last = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // Passing true draws the frame onto the encoder's surface; empty buffers
                        // are dropped without drawing.
                        decoder.releaseOutputBuffer(out, bufferInfo.size > 0);
                        if (last) {
                            // With surface input, end of stream has to be signalled on the encoder
                            // itself.
                            encoder.signalEndOfInputStream();
                            decodeDone = true;
                        }
                    }
                }
                int encoded = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                // Tracks cannot be added once the muxer starts. So the audio track is added here
                // as well, from the source format, at the same moment the encoder reports its real
                // output format.
                if (encoded == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !started) {
                    muxVideo = muxer.addTrack(encoder.getOutputFormat());
                    if (audioTrack >= 0) {
                        muxAudio = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                    }
                    muxer.start();
                    started = true;
                } else if (encoded >= 0) {
                    // Codec-config buffers are skipped because the added track format already
                    // carries that data. Nothing is written before the muxer starts.
                    if (started && bufferInfo.size > 0
                            && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(muxVideo, encoder.getOutputBuffer(encoded), bufferInfo);
                        // For example, a frame at 30,000,000 µs in a 60,000,000 µs video gives
                        // 0.5. With a cut at 120,000,000 µs in a 180,000,000 µs video, the divisor
                        // is the cut.
                        final float progress = duration > 0
                                ? Math.min(1f, (float) bufferInfo.presentationTimeUs / Math.min(duration, end)) : 0f;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgressConvert(info.getId(), progress);
                            }
                        });
                    }
                    // Try-again and other negative codes are skipped; only the encoder's
                    // end-of-stream flag ends the loop.
                    encodeDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(encoded, false);
                }
            }
            // The audio is copied only after the video is done, by switching the extractor to the
            // audio track and seeking back to the start.
            if (muxAudio >= 0) {
                extractor.unselectTrack(videoTrack);
                extractor.selectTrack(audioTrack);
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
                int size;
                // Samples timed after the cut are left out, so the sound ends where the picture
                // ends.
                while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= end) {
                    // Sync samples are marked as key frames in the muxer.
                    bufferInfo.set(0, size, extractor.getSampleTime(),
                            (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(muxAudio, buffer, bufferInfo);
                    extractor.advance();
                }
            }
            muxer.stop();
            // Success requires that the muxer started, that is, that the encoder produced an
            // output format.
            ok = started;
            info.setResultFileSize(new File(info.getCachePath()).length());
            return ok;
        } catch (Exception e) {
            AppUtils.log("video convert failed: " + e);
            return false;
        } finally {
            extractor.release();
            // stop can throw on a codec that never started, so only its exception is swallowed
            // before release.
            for (MediaCodec codec : new MediaCodec[]{decoder, encoder}) {
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (Exception e) {
                    }
                    codec.release();
                }
            }
            if (surface != null) {
                surface.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                }
            }
            // A failed job leaves no partial file behind.
            if (!ok && info.getCachePath() != null) {
                new File(info.getCachePath()).delete();
            }
        }
    }
}
