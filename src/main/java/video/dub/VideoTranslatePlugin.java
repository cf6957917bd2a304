/*
 * Exposes media operations to Flutter over a method channel: each recognised call has its
 * arguments read on the calling thread and is handed as a task to a single-thread executor, so
 * jobs run one at a time in arrival order. The media work uses Android's MediaExtractor,
 * MediaCodec and MediaMuxer. remuxVideo pairs the video track of one file with the audio track of
 * another and can retime video samples through a timeline, while convertWavToAac parses a WAV file
 * and encodes its PCM into an AAC track inside an MP4 file. prepareEncoder, feedEncoder and
 * drainEncoder form a streaming AAC encoder whose codec, muxer state, track index and frame count
 * live in shared Ref boxes: prepareEncoder runs first, feedEncoder is called for each PCM chunk
 * and once with endOfStream, and drainEncoder starts the muxer when the codec reports its output
 * format.
 */
package video.dub;

import sorting.TimelineComparator;

import app.work.scheduling.TaskRunnable;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoTranslatePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Set in onAttachedToEngine and read back in onDetachedFromEngine, so a detach expects an
     * earlier attach.
     */
    public MethodChannel channel;

    /**
     * A single worker thread, so every task that onMethodCall submits runs after the previous one,
     * in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so anything posted through it runs on Android's main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Moves every ready encoder output buffer into the muxer, starting the muxer on the first format change. */
    public static void drainEncoder(Ref.ObjectRef encoderHolder, MediaCodec.BufferInfo bufferInfo, Ref.BooleanRef muxerStarted, Ref.IntRef trackIndex, MediaMuxer mediaMuxer, Ref.BooleanRef outputDone, long timeoutUs) throws IOException {
        // Returns quietly when no encoder exists yet, whereas feedEncoder throws in that case.
        MediaCodec mediaCodec = (MediaCodec) encoderHolder.element;
        if (mediaCodec == null) {
            return;
        }
        // Only this first dequeue waits up to timeoutUs microseconds; dequeues inside the loop
        // pass 0, so the method returns as soon as the codec has nothing ready.
        int dequeueOutputBuffer = mediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        // -1: no output available yet
        while (dequeueOutputBuffer != -1) {
            // -2: output format changed
            if (dequeueOutputBuffer == -2) {
                // MediaMuxer accepts no new track once it has started, so a second format change
                // cannot be applied and is reported as an IOException.
                if (muxerStarted.element) {
                    throw new IOException("\u0410\u0443\u0434\u0438\u043e \u043f\u0456\u0448\u0456\u043c\u0456 \u049b\u0430\u0439\u0442\u0430 \u04e9\u0437\u0433\u0435\u0440\u0434\u0456.");
                }
                // The track is added from the codec's real output format, which carries the
                // codec-specific data. The muxer starts straight away, so no other track can be
                // added to it after this.
                trackIndex.element = mediaMuxer.addTrack(mediaCodec.getOutputFormat());
                mediaMuxer.start();
                muxerStarted.element = true;
            } else if (dequeueOutputBuffer >= 0) {
                try {
                    // flag 2: codec config data, not written as a sample
                    if (bufferInfo.size > 0 && (bufferInfo.flags & 2) == 0) {
                        // Encoded data that arrives before the format change has no track to go
                        // to, so it is raised as an error instead of being dropped.
                        if (!muxerStarted.element) {
                            throw new IOException("\u0410\u0443\u0434\u0438\u043e \u0436\u0430\u0437\u0493\u044b\u0448 \u0434\u0430\u0439\u044b\u043d \u0435\u043c\u0435\u0441.");
                        }
                        ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(dequeueOutputBuffer);
                        if (outputBuffer == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        // Position and limit frame exactly the encoded bytes, because the codec
                        // buffer can hold more than this one sample.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        mediaMuxer.writeSampleData(trackIndex.element, outputBuffer, bufferInfo);
                    }
                    // flag 4: end of stream
                    if ((bufferInfo.flags & 4) != 0) {
                        // Tells the caller that the final buffer has been seen; this method itself
                        // keeps draining until it gets -1.
                        outputDone.element = true;
                    }
                } finally {
                    // Released in finally so the codec gets the buffer back even when writing
                    // throws; false means the buffer is not rendered to a surface.
                    mediaCodec.releaseOutputBuffer(dequeueOutputBuffer, false);
                }
            }
            dequeueOutputBuffer = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
        }
    }

    /** Feeds 16-bit PCM into the encoder, draining its output after each step. */
    public static void feedEncoder(Ref.ObjectRef encoderHolder, Ref.LongRef pcmFrameCountRef, Ref.IntRef audioSampleRateRef, MediaCodec.BufferInfo bufferInfo, Ref.BooleanRef muxerStarted, Ref.IntRef trackIndex, MediaMuxer mediaMuxer, Ref.BooleanRef outputDone, ByteBuffer pcmBuffer, boolean endOfStream) throws IOException {
        Object encoder = encoderHolder.element;
        if (encoder == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        MediaCodec codec = (MediaCodec) encoder;
        // Records the last time input was accepted and is reset only when a buffer is queued, so
        // the check below measures time without progress, not total run time.
        long nanoTime = System.nanoTime();
        boolean endOfStreamQueued = false;
        // Loops until all PCM has been copied and, when endOfStream is set, a buffer carrying the
        // end flag has been queued. A null pcmBuffer with endOfStream queues one empty end buffer.
        while ((pcmBuffer != null && pcmBuffer.hasRemaining()) || (endOfStream && !endOfStreamQueued)) {
            // Waits up to 10 ms for a free input buffer. If none is free, the loop still drains
            // output, which lets the codec free its buffers.
            int dequeueInputBuffer = codec.dequeueInputBuffer(10000L);
            if (dequeueInputBuffer >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(dequeueInputBuffer);
                if (inputBuffer == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                inputBuffer.clear();
                int size = 0;
                if (pcmBuffer != null) {
                    int min = Math.min(inputBuffer.remaining(), pcmBuffer.remaining());
                    // whole 16-bit samples only
                    int evenSize = min - (min % 2);
                    // When only one byte of space or data is available, no whole sample fits and
                    // the loop could make no progress, so it throws; for example, this happens
                    // when a single byte is left in pcmBuffer.
                    if (evenSize == 0 && pcmBuffer.hasRemaining()) {
                        throw new IOException("\u0410\u0443\u0434\u0438\u043e \u0431\u0443\u0444\u0435\u0440\u0456 \u0442\u044b\u043c \u0448\u0430\u0493\u044b\u043d.");
                    }
                    if (evenSize > 0) {
                        // A slice limited to evenSize copies exactly that many bytes without
                        // changing pcmBuffer's own limit; pcmBuffer's position is then advanced by
                        // hand.
                        ByteBuffer slice = pcmBuffer.slice();
                        slice.limit(evenSize);
                        inputBuffer.put(slice);
                        pcmBuffer.position(pcmBuffer.position() + evenSize);
                        size = evenSize;
                    }
                }
                // The end flag goes only on the buffer that takes the last of the PCM.
                boolean lastBuffer = endOfStream && (pcmBuffer == null || !pcmBuffer.hasRemaining());
                long frameCount = pcmFrameCountRef.element;
                int sampleRate = audioSampleRateRef.element;
                // The timestamp is based on the frames queued before this chunk. At 24000 Hz after
                // 48000 frames it is 48000 * 1000000 / 24000 = 2000000 µs, and with a rate of 0 it
                // stays at 0.
                codec.queueInputBuffer(dequeueInputBuffer, 0, size, sampleRate > 0 ? (frameCount * 1000000L) / sampleRate : 0L, lastBuffer ? 4 : 0);
                // Counting two bytes per frame matches the mono 16-bit PCM that prepareEncoder's
                // one-channel format expects; for example, 4096 bytes add 2048 frames.
                pcmFrameCountRef.element += size / 2;
                nanoTime = System.nanoTime();
                endOfStreamQueued = lastBuffer;
            }
            drainEncoder(encoderHolder, bufferInfo, muxerStarted, trackIndex, mediaMuxer, outputDone, 0L);
            // 30000000000 ns is 30 s without a queued input buffer, after which a stalled codec
            // ends the call with an IOException.
            if (System.nanoTime() - nanoTime > 30000000000L) {
                throw new IOException("\u0410\u0443\u0434\u0438\u043e \u043a\u043e\u0434\u0442\u0430\u0443 \u0443\u0430\u049b\u044b\u0442\u044b \u0430\u044f\u049b\u0442\u0430\u043b\u0434\u044b.");
            }
        }
    }

    /** Creates and starts a mono AAC encoder unless the holder already has one. */
    public static void prepareEncoder(Ref.ObjectRef encoderHolder, Ref.IntRef audioSampleRateRef) throws IOException {
        // A second call keeps the existing codec, so the sample rate in audioSampleRateRef only
        // takes effect on the first call.
        if (encoderHolder.element != null) {
            return;
        }
        // The format is one channel at the rate held in audioSampleRateRef. Profile 2 is AAC LC,
        // at 64 kbps, with input buffers of up to 65536 bytes.
        MediaFormat mediaFormatCreateAudioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSampleRateRef.element, 1);
        mediaFormatCreateAudioFormat.setInteger("aac-profile", 2);
        mediaFormatCreateAudioFormat.setInteger("bitrate", 64000);
        mediaFormatCreateAudioFormat.setInteger("max-input-size", 65536);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        // The codec is stored before configure and start, so the holder still references it if
        // either of those throws.
        encoderHolder.element = codec;
        // Flag 1 configures the codec as an encoder rather than a decoder.
        codec.configure(mediaFormatCreateAudioFormat, null, null, 1);
        codec.start();
    }

    /**
     * Loads the whole WAV data chunk into memory, so memory use grows with the file size, then
     * encodes it to AAC in an MP4 file at outPath.
     */
    public static void convertWavToAac(String wavPath, String outPath) throws IOException {
        int sampleRate;
        short bitsPerSample;
        short channelCount;
        byte[] pcmData;
        try (RandomAccessFile file = new RandomAccessFile(wavPath, "r")) {
            // RIFF header
            file.readFully(new byte[12]);
            byte[] chunkHeader = new byte[8];
            // These defaults apply when no fmt chunk comes before the data chunk: 24000 Hz,
            // 16-bit, mono.
            sampleRate = 24000;
            bitsPerSample = 16;
            channelCount = 1;
            while (true) {
                // If the file ends, or a chunk header comes back short, before any data chunk is
                // found, pcmData is left null and reported below.
                if (file.getFilePointer() >= file.length() || file.read(chunkHeader) < 8) {
                    pcmData = null;
                    break;
                }
                String chunkId = new String(chunkHeader, 0, 4, StandardCharsets.US_ASCII);
                ByteBuffer buffer = ByteBuffer.wrap(chunkHeader, 4, 4);
                ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                // Each chunk size is a little-endian 32-bit value that follows the four-character
                // id.
                int chunkSize = buffer.order(order).getInt();
                if (chunkId.equals("fmt ")) {
                    // The whole fmt chunk is read, so any bytes beyond the fields parsed here are
                    // skipped. The fields are read in their order within the chunk.
                    byte[] fmtChunk = new byte[chunkSize];
                    file.readFully(fmtChunk);
                    ByteBuffer fmtBuffer = ByteBuffer.wrap(fmtChunk).order(order);
                    // audio format
                    fmtBuffer.getShort();
                    channelCount = fmtBuffer.getShort();
                    sampleRate = fmtBuffer.getInt();
                    // byte rate
                    fmtBuffer.getInt();
                    // block align
                    fmtBuffer.getShort();
                    bitsPerSample = fmtBuffer.getShort();
                    // Scanning continues, because the data chunk comes after fmt.
                    continue;
                }
                if (chunkId.equals("data")) {
                    // Scanning stops at the first data chunk, so chunks after it are never read.
                    pcmData = new byte[chunkSize];
                    file.readFully(pcmData);
                    break;
                }
                // Any other chunk id is skipped by its declared size.
                file.seek(file.getFilePointer() + chunkSize);
            }
            if (pcmData == null) {
                throw new IOException("WAV data \u0442\u0430\u0431\u044b\u043b\u043c\u0430\u0434\u044b");
            }
        }
        // A zero or negative channel count would give an invalid format and zero bytes per frame,
        // so it falls back to mono.
        if (channelCount <= 0) {
            channelCount = 1;
        }
        // Turns byte counts into frame counts for timestamps; for example, 16-bit stereo gives 16
        // / 8 * 2 = 4.
        int bytesPerFrame = bitsPerSample / 8 * channelCount;
        MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        mediaFormat.setInteger("aac-profile", 2);
        // Same AAC LC settings as prepareEncoder, but at 128 kbps and with the file's own channel
        // count.
        mediaFormat.setInteger("bitrate", 128000);
        mediaFormat.setInteger("max-input-size", 65536);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaMuxer mediaMuxer;
        try {
            codec.configure(mediaFormat, null, null, 1);
            codec.start();
            // Output format 0 is MPEG-4.
            mediaMuxer = new MediaMuxer(outPath, 0);
        } catch (Throwable th) {
            codec.release();
            throw th;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Plain locals take the place of the Ref boxes used by the streaming methods; trackIndex
        // stays -1 until the format change.
        int trackIndex = -1;
        boolean outputDone = false;
        boolean inputDone = false;
        int offset = 0;
        boolean muxerStarted = false;
        long frameCount = 0L;
        while (!outputDone) {
            try {
                if (!inputDone) {
                    int dequeueInputBuffer = codec.dequeueInputBuffer(10000L);
                    if (dequeueInputBuffer >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(dequeueInputBuffer);
                        inputBuffer.clear();
                        int remaining = pcmData.length - offset;
                        if (remaining <= 0) {
                            // Once all PCM has been queued, an empty buffer with flag 4 marks the
                            // end of the stream, so the codec flushes and later emits an output
                            // buffer carrying the same flag.
                            codec.queueInputBuffer(dequeueInputBuffer, 0, 0, sampleRate > 0 ? 1000000L * frameCount / sampleRate : 0L, 4);
                            inputDone = true;
                        } else {
                            // Each buffer holds at most 16384 bytes. For example, 40000 bytes of
                            // 16-bit stereo go in as 16384, 16384 and 7232, and the second
                            // buffer's timestamp at 24000 Hz is 4096 * 1000000 / 24000 = 170666
                            // µs.
                            int chunkSize = Math.min(16384, Math.min(remaining, inputBuffer.capacity()));
                            inputBuffer.put(pcmData, offset, chunkSize);
                            long presentationTimeUs;
                            if (sampleRate > 0) {
                                presentationTimeUs = 1000000L * frameCount / sampleRate;
                            } else {
                                presentationTimeUs = 0L;
                            }
                            codec.queueInputBuffer(dequeueInputBuffer, 0, chunkSize, presentationTimeUs, 0);
                            offset += chunkSize;
                            if (bytesPerFrame > 0) {
                                frameCount += chunkSize / bytesPerFrame;
                            }
                        }
                    }
                }
                int dequeueOutputBuffer;
                // The first dequeue waits 10 ms and later ones do not wait. The loop exits on any
                // negative status, which is checked after the loop.
                for (dequeueOutputBuffer = codec.dequeueOutputBuffer(bufferInfo, 10000L); dequeueOutputBuffer >= 0; dequeueOutputBuffer = codec.dequeueOutputBuffer(bufferInfo, 0L)) {
                    // codec config data is not written as a sample
                    if ((bufferInfo.flags & 2) != 0) {
                        // Setting the size to zero keeps codec config data out of the sample
                        // stream; the muxer gets that data from the output format instead.
                        bufferInfo.size = 0;
                    }
                    // Output that arrives before the muxer has started is released without being
                    // written.
                    if (bufferInfo.size > 0 && muxerStarted) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(dequeueOutputBuffer);
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    }
                    if ((bufferInfo.flags & 4) != 0) {
                        outputDone = true;
                    }
                    codec.releaseOutputBuffer(dequeueOutputBuffer, false);
                }
                // -2: output format changed
                if (dequeueOutputBuffer == -2 && !muxerStarted) {
                    trackIndex = mediaMuxer.addTrack(codec.getOutputFormat());
                    mediaMuxer.start();
                    muxerStarted = true;
                }
            } catch (Throwable th) {
                // On any failure both the codec and the muxer are released before the error is
                // rethrown; errors from stop are ignored so that release still runs.
                try {
                    codec.stop();
                } catch (Exception unused) {
                }
                codec.release();
                // MediaMuxer.stop throws if the muxer never started, so it is only called after
                // start.
                if (muxerStarted) {
                    try {
                        mediaMuxer.stop();
                    } catch (Exception unused) {
                    }
                }
                try {
                    mediaMuxer.release();
                } catch (Exception unused) {
                }
                throw th;
            }
        }
        // Normal completion uses the same cleanup steps as the failure path.
        try {
            codec.stop();
        } catch (Exception unused) {
        }
        codec.release();
        // A failed stop leaves the file unfinished, so its error is thrown once all is released.
        RuntimeException stopError = null;
        if (muxerStarted) {
            try {
                mediaMuxer.stop();
            } catch (RuntimeException failure) {
                stopError = failure;
            }
        }
        try {
            mediaMuxer.release();
        } catch (Exception unused) {
        }
        if (stopError != null) {
            throw stopError;
        }
    }

    /**
     * Copies samples from the extractor's current position with their timestamps unchanged, up to
     * and including windowEndTimeUs. The first later sample stays unread, so a following call can
     * continue from it.
     */
    public static void copySamplesUntil(MediaExtractor mediaExtractor, MediaMuxer mediaMuxer, int trackIndexInMuxer, MediaFormat mediaFormat, long windowEndTimeUs) {
        // Uses one reusable buffer sized by the track's max-input-size, or 1 MiB when the format
        // has none.
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(mediaFormat.containsKey("max-input-size") ? mediaFormat.getInteger("max-input-size") : 1048576);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            long sampleTime = mediaExtractor.getSampleTime();
            // A negative sample time means the extractor has no more samples.
            if (sampleTime < 0 || sampleTime > windowEndTimeUs) {
                return;
            }
            int sampleSize = mediaExtractor.readSampleData(byteBufferAllocate, 0);
            if (sampleSize < 0) {
                return;
            }
            bufferInfo.offset = 0;
            bufferInfo.size = sampleSize;
            bufferInfo.presentationTimeUs = sampleTime;
            // Only the sync flag carries over: extractor flag 1 marks a sync sample and becomes
            // key-frame flag 1 for the muxer, and all other flags are dropped.
            bufferInfo.flags = (mediaExtractor.getSampleFlags() & 1) != 0 ? 1 : 0;
            mediaMuxer.writeSampleData(trackIndexInMuxer, byteBufferAllocate, bufferInfo);
            mediaExtractor.advance();
        }
    }

    /**
     * Copies every remaining sample of the selected track into one muxer track, passing each
     * source timestamp through remapFunction when one is given.
     */
    public static void copyTrackSamples(MediaExtractor mediaExtractor, MediaMuxer mediaMuxer, int trackIndexInMuxer, MediaFormat mediaFormat, RemapFunction remapFunction) {
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(mediaFormat.containsKey("max-input-size") ? mediaFormat.getInteger("max-input-size") : 1048576);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Starting at -1 lets the first sample keep timestamp 0.
        long lastPresentationTimeUs = -1;
        while (true) {
            int sampleSize = mediaExtractor.readSampleData(byteBufferAllocate, 0);
            if (sampleSize < 0) {
                return;
            }
            bufferInfo.offset = 0;
            bufferInfo.size = sampleSize;
            // timestamps must strictly increase
            lastPresentationTimeUs = Math.max(remapFunction != null ? ((Number) remapFunction.invoke(Long.valueOf(mediaExtractor.getSampleTime()))).longValue() : mediaExtractor.getSampleTime(), lastPresentationTimeUs + 1);
            // Each timestamp is raised to at least one more than the previous one; for example,
            // remapped values 1000, 1000, 900 are written as 1000, 1001, 1002.
            bufferInfo.presentationTimeUs = lastPresentationTimeUs;
            bufferInfo.flags = (mediaExtractor.getSampleFlags() & 1) != 0 ? 1 : 0;
            mediaMuxer.writeSampleData(trackIndexInMuxer, byteBufferAllocate, bufferInfo);
            mediaExtractor.advance();
        }
    }

    /**
     * Returns the map value as a Long when it is any Number, so both Integer and Long values work;
     * a missing key or a value of another type gives null.
     */
    public static Long readLong(String key, Map map) {
        Object value = map.get(key);
        Number number;
        if (value instanceof Number) {
            number = (Number) value;
        } else {
            number = null;
        }
        if (number != null) {
            return number.longValue();
        }
        return null;
    }

    /**
     * Returns the first track whose mime starts with mimePrefix, or -1 if there is none. A track
     * without a mime is treated as an empty string, so it matches no non-empty prefix.
     */
    public static int findTrackIndex(MediaExtractor mediaExtractor, String mimePrefix) {
        int trackCount = mediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            String string = mediaExtractor.getTrackFormat(i).getString("mime");
            if (string == null) {
                string = "";
            }
            if (string.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the first video track of videoPath and the first audio track of audioPath into a new
     * MP4 at outPath; all other tracks are left out.
     */
    public final void remuxVideo(String videoPath, String audioPath, String outPath, List<TimelineSegment> timeline) throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer mediaMuxer = null;
        try {
            videoExtractor.setDataSource(videoPath);
            audioExtractor.setDataSource(audioPath);
            int videoTrack = findTrackIndex(videoExtractor, "video/");
            int audioTrack = findTrackIndex(audioExtractor, "audio/");
            if (videoTrack < 0) {
                throw new IOException("\u0412\u0438\u0434\u0435\u043e \u0442\u0440\u0435\u043a \u0436\u043e\u049b");
            }
            if (audioTrack < 0) {
                throw new IOException("\u0410\u0443\u0434\u0438\u043e \u0442\u0440\u0435\u043a \u0436\u043e\u049b");
            }
            MediaFormat trackFormat = videoExtractor.getTrackFormat(videoTrack);
            MediaFormat trackFormat2 = audioExtractor.getTrackFormat(audioTrack);
            // Once a track is selected, each extractor yields samples only from that track.
            videoExtractor.selectTrack(videoTrack);
            audioExtractor.selectTrack(audioTrack);
            mediaMuxer = new MediaMuxer(outPath, 0);
            // Both tracks are added before start, because MediaMuxer accepts no addTrack after it
            // has started.
            int videoMuxerTrack = mediaMuxer.addTrack(trackFormat);
            int audioMuxerTrack = mediaMuxer.addTrack(trackFormat2);
            mediaMuxer.start();
            // All video samples are written before any audio. With a non-empty timeline, video
            // timestamps go through RemapFunction; otherwise they are kept, and audio timestamps
            // are always kept.
            copyTrackSamples(videoExtractor, mediaMuxer, videoMuxerTrack, trackFormat, timeline.isEmpty() ? null : new RemapFunction(this, timeline, 0));
            copyTrackSamples(audioExtractor, mediaMuxer, audioMuxerTrack, trackFormat2, null);
        } catch (Throwable th) {
            // The muxer may not have been created or started yet, so each step is guarded and stop
            // errors are ignored before the exception is rethrown.
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.stop();
                } catch (Exception unused) {
                }
            }
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.release();
                } catch (Exception unused) {
                }
            }
            videoExtractor.release();
            audioExtractor.release();
            throw th;
        }
        // A failed stop leaves the file unfinished, so its error is thrown once all is released.
        RuntimeException stopError = null;
        try {
            mediaMuxer.stop();
        } catch (RuntimeException failure) {
            stopError = failure;
        }
        try {
            mediaMuxer.release();
        } catch (Exception unused) {
        }
        videoExtractor.release();
        audioExtractor.release();
        if (stopError != null) {
            throw stopError;
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or calls never arrive here.
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "telegei_video_translate_plugin");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        MethodChannel methodChannel = this.channel;
        // Clearing the handler stops further calls from reaching this instance. Queued tasks still
        // finish before the executor's thread ends.
        methodChannel.setMethodCallHandler(null);
        this.executor.shutdown();
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result methodResult) {
        String method = methodCall.method;
        if (method != null) {
            // Switches on the hash of the method name first and then confirms with equals; a hash
            // match with a different name breaks out to notImplemented.
            switch (method.hashCode()) {
                case -1073280470: {
                    if (!method.equals("probeDurationMs")) {
                        break;
                    }
                    String videoPath = (String) methodCall.argument("videoPath");
                    // Each handled call returns right after queuing, leaving methodResult to the
                    // queued task.
                    this.executor.execute(new TaskRunnable(this, videoPath, methodResult, 2));
                    return;
                }
                case -492571271: {
                    if (!method.equals("trimVideo")) {
                        break;
                    }
                    String videoPath = (String) methodCall.argument("videoPath");
                    String outPath = (String) methodCall.argument("outPath");
                    // maxDurationMs is read as an Integer and is null when the argument is absent.
                    Integer maxDurationMs = (Integer) methodCall.argument("maxDurationMs");
                    TrimVideoTask trimVideoTask = new TrimVideoTask(this, videoPath, outPath, maxDurationMs);
                    this.executor.execute(new TaskRunnable(trimVideoTask, this, methodResult, 3));
                    return;
                }
                case 108398781: {
                    if (!method.equals("remux")) {
                        break;
                    }
                    String videoPath = (String) methodCall.argument("videoPath");
                    String audioPath = (String) methodCall.argument("audioPath");
                    String outPath = (String) methodCall.argument("outPath");
                    List timelineArgument = (List) methodCall.argument("timeline");
                    List timeline;
                    // A missing timeline becomes an empty list rather than null.
                    if (timelineArgument == null) {
                        timeline = CollectionsKt.emptyList();
                    } else {
                        ArrayList segments = new ArrayList<>();
                        for (Map map : (Iterable<Map>) timelineArgument) {
                            // entries with a missing value or an empty range are skipped
                            TimelineSegment segment = null;
                            Long sourceStartMs = readLong("sourceStartMs", map);
                            if (sourceStartMs != null) {
                                Long sourceEndMs = readLong("sourceEndMs", map);
                                if (sourceEndMs != null) {
                                    Long outputStartMs = readLong("outputStartMs", map);
                                    if (outputStartMs != null) {
                                        Long outputEndMs = readLong("outputEndMs", map);
                                        // Both ranges must be non-empty: a map with sourceStartMs
                                        // 0 and sourceEndMs 0 is dropped even when its output
                                        // range is valid.
                                        if (outputEndMs != null && sourceEndMs > sourceStartMs && outputEndMs > outputStartMs) {
                                            segment = new TimelineSegment(sourceStartMs, sourceEndMs, outputStartMs, outputEndMs);
                                        }
                                    }
                                }
                            }
                            if (segment != null) {
                                segments.add(segment);
                            }
                        }
                        // The segments that passed validation are sorted before being handed to
                        // the task.
                        timeline = CollectionsKt.sortedWith(segments, new TimelineComparator(3));
                    }
                    AudioDubTask remuxTask = new AudioDubTask(this, videoPath, audioPath, outPath, timeline);
                    this.executor.execute(new TaskRunnable(remuxTask, this, methodResult, 3));
                    return;
                }
                case 656570325: {
                    if (!method.equals("extractAudio")) {
                        break;
                    }
                    // The paths go to the task without a blank check.
                    String videoPath = (String) methodCall.argument("videoPath");
                    String outPath = (String) methodCall.argument("outPath");
                    AudioTrackExtractor audioTrackExtractor = new AudioTrackExtractor(this, videoPath, outPath, 1);
                    this.executor.execute(new TaskRunnable(audioTrackExtractor, this, methodResult, 3));
                    return;
                }
                case 1710787988: {
                    if (!method.equals("compressAudio")) {
                        break;
                    }
                    String videoPath = (String) methodCall.argument("videoPath");
                    String outPath = (String) methodCall.argument("outPath");
                    // Null or blank paths are rejected on the calling thread with the error code
                    // VIDEODUB, and no task is queued.
                    if (videoPath != null && !StringsKt.isBlank(videoPath) && outPath != null && !StringsKt.isBlank(outPath)) {
                        AudioTrackExtractor audioTrackExtractor = new AudioTrackExtractor(this, videoPath, outPath, 0);
                        this.executor.execute(new TaskRunnable(audioTrackExtractor, this, methodResult, 3));
                        return;
                    }
                    methodResult.error("VIDEODUB", "\u0414\u04b1\u0440\u044b\u0441 \u0435\u043c\u0435\u0441 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043b\u0435\u0440", null);
                    return;
                }
                default:
                    break;
            }
        }
        // Reached for a null method name, an unknown name, or a name whose hash matches but whose
        // text does not.
        methodResult.notImplemented();
    }
}
