/*
 * Extracts the audio of a media file into a new MPEG-4 file, in one of two ways chosen by mode.
 * Mode 0 decodes the first audio track with MediaCodec and averages every PCM frame into one
 * 16-bit channel. It hands the result to the VideoTranslatePlugin encoder helpers, which share the
 * encoder, muxer state and byte count with this loop through Kotlin Ref holders. Any other mode
 * copies the compressed samples of the first audio track straight into the muxer. Both paths
 * create the target's parent folders, release their codecs, muxer and extractor on success and on
 * failure, and return the target path.
 */
package video.dub;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.text.StringsKt;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioTrackExtractor implements Function0 {
    /**
     * Selects the branch in invoke: 0 decodes and re-encodes, any other value copies samples as
     * they are.
     */
    public final int mode;
    public final String sourcePath;
    public final String targetPath;

    public AudioTrackExtractor(VideoTranslatePlugin videoTranslatePlugin, String sourcePath, String targetPath, int mode) {
        this.mode = mode;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override // Function0
    public final Object invoke() {
        try {
            int mode = this.mode;
            String target = this.targetPath;
            String source = this.sourcePath;
            switch (mode) {
                case 0: {
                    // Decodes the audio track, downmixes it to 16-bit mono PCM and hands it to the encoder.
                    MediaExtractor mediaExtractor = new MediaExtractor();
                    // Holds the MediaCodec encoder that prepareEncoder fills in; a null element
                    // means no encoder exists yet, which both the format-change check and the
                    // cleanup rely on.
                    Ref.ObjectRef codecHolder = new Ref.ObjectRef();
                    // Starts false and is changed only through the helper calls; cleanup stops the
                    // muxer only when it is true, since stopping an unstarted MediaMuxer throws
                    // IllegalStateException.
                    Ref.BooleanRef muxerStarted = new Ref.BooleanRef();
                    MediaCodec decoder = null;
                    MediaMuxer mediaMuxer = null;
                    try {
                        mediaExtractor.setDataSource(source);
                        // A negative result is treated as no audio track and ends the task with an
                        // IOException before the target's folders or file are created.
                        int audioTrackIndex = VideoTranslatePlugin.findTrackIndex(mediaExtractor, "audio/");
                        if (audioTrackIndex < 0) {
                            throw new IOException("\u0412\u0438\u0434\u0435\u043e\u0434\u0430 \u0434\u044b\u0431\u044b\u0441 \u0436\u043e\u043b\u044b \u0436\u043e\u049b.");
                        }
                        mediaExtractor.selectTrack(audioTrackIndex);
                        MediaFormat trackFormat = mediaExtractor.getTrackFormat(audioTrackIndex);
                        Intrinsics.checkNotNullExpressionValue(trackFormat, "getTrackFormat(...)");
                        String mime = trackFormat.getString("mime");
                        if (mime == null) {
                            throw new IOException("\u0410\u0443\u0434\u0438\u043e \u043f\u0456\u0448\u0456\u043c\u0456 \u0430\u043d\u044b\u049b\u0442\u0430\u043b\u043c\u0430\u0434\u044b.");
                        }
                        File parentFile = new File(target).getParentFile();
                        if (parentFile != null) {
                            parentFile.mkdirs();
                        }
                        // Format 0 is MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4; no track is
                        // added here, the track index and started flag are left to the helpers
                        // through muxerTrackIndex and muxerStarted.
                        mediaMuxer = new MediaMuxer(target, 0);
                        MediaCodec createdDecoder = MediaCodec.createDecoderByType(mime);
                        Intrinsics.checkNotNullExpressionValue(createdDecoder, "createDecoderByType(...)");
                        decoder = createdDecoder;
                        // No surface and no crypto, so the decoder writes raw PCM into byte
                        // buffers that are read below.
                        decoder.configure(trackFormat, null, null, 0);
                        decoder.start();
                        // Starts from the container's rate and is replaced by the rate the decoder
                        // reports on a format change; it sits in a Ref because the helpers read
                        // it.
                        Ref.IntRef sampleRate = new Ref.IntRef();
                        sampleRate.element = trackFormat.getInteger("sample-rate");
                        int channelCount = trackFormat.getInteger("channel-count");
                        Ref.IntRef muxerTrackIndex = new Ref.IntRef();
                        // -1 marks that no muxer track exists yet.
                        muxerTrackIndex.element = -1;
                        Ref.LongRef encodedTotal = new Ref.LongRef();
                        Ref.BooleanRef encoderDone = new Ref.BooleanRef();
                        MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
                        MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
                        // Watchdog start; it is reset whenever input is queued, the output format
                        // changes or an output buffer is handled, so only 30 s with none of these
                        // trips the timeout below.
                        long nanoTime = System.nanoTime();
                        // 2 is AudioFormat.ENCODING_PCM_16BIT, assumed until the decoder's output
                        // format names another encoding.
                        int pcmEncoding = 2;
                        boolean outputDone = false;
                        boolean inputDone = false;
                        while (!outputDone) {
                            long sampleTime = 0;
                            if (!inputDone) {
                                // Waits at most 10 ms (the timeout is in microseconds), so output
                                // keeps being drained even when no input buffer is free.
                                int inputIndex = decoder.dequeueInputBuffer(10000L);
                                if (inputIndex >= 0) {
                                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                                    if (inputBuffer == null) {
                                        throw new IllegalArgumentException("Required value was null.");
                                    }
                                    ((Buffer) inputBuffer).clear();
                                    int readSampleData = mediaExtractor.readSampleData(inputBuffer, 0);
                                    // At end of stream readSampleData returns -1; the size is
                                    // clamped to 0 and the empty buffer is queued with time 0 and
                                    // flag 4, BUFFER_FLAG_END_OF_STREAM, after which no more input
                                    // is read.
                                    int size = Math.max(0, readSampleData);
                                    if (readSampleData >= 0) {
                                        sampleTime = mediaExtractor.getSampleTime();
                                    }
                                    decoder.queueInputBuffer(inputIndex, 0, size, sampleTime, readSampleData < 0 ? 4 : 0);
                                    if (readSampleData < 0) {
                                        inputDone = true;
                                    } else {
                                        mediaExtractor.advance();
                                    }
                                    nanoTime = System.nanoTime();
                                }
                            }
                            int outputIndex = decoder.dequeueOutputBuffer(decoderInfo, 10000L);
                            // -2 is MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, which carries the
                            // decoder's real PCM rate, channel count and encoding.
                            if (outputIndex == -2) {
                                MediaFormat outputFormat = decoder.getOutputFormat();
                                Intrinsics.checkNotNullExpressionValue(outputFormat, "getOutputFormat(...)");
                                int outputSampleRate = outputFormat.getInteger("sample-rate");
                                int outputChannelCount = outputFormat.getInteger("channel-count");
                                // Once the encoder exists it is set up for the earlier rate, so a
                                // later change of rate or channel count cannot be followed and the
                                // task fails; before that the new values are simply adopted.
                                if (codecHolder.element != null && (outputSampleRate != sampleRate.element || outputChannelCount != channelCount)) {
                                    throw new IOException("\u0410\u0443\u0434\u0438\u043e \u043f\u0456\u0448\u0456\u043c\u0456 \u04e9\u04a3\u0434\u0435\u0443 \u043a\u0435\u0437\u0456\u043d\u0434\u0435 \u04e9\u0437\u0433\u0435\u0440\u0434\u0456.");
                                }
                                sampleRate.element = outputSampleRate;
                                if (outputFormat.containsKey("pcm-encoding")) {
                                    pcmEncoding = outputFormat.getInteger("pcm-encoding");
                                }
                                VideoTranslatePlugin.prepareEncoder(codecHolder, sampleRate);
                                nanoTime = System.nanoTime();
                                // The downmix below divides by this count, so it has to match the
                                // decoder's actual output layout rather than the container's.
                                channelCount = outputChannelCount;
                            } else if (outputIndex >= 0) {
                                boolean endOfStream;
                                try {
                                    // Flag 2 is BUFFER_FLAG_CODEC_CONFIG; such buffers and empty
                                    // ones carry no samples and are only released.
                                    if (decoderInfo.size > 0 && (decoderInfo.flags & 2) == 0) {
                                        VideoTranslatePlugin.prepareEncoder(codecHolder, sampleRate);
                                        ByteBuffer outputBuffer = decoder.getOutputBuffer(outputIndex);
                                        if (outputBuffer == null) {
                                            throw new IllegalArgumentException("Required value was null.");
                                        }
                                        // The duplicate has its own position, limit and byte
                                        // order, so the codec's buffer is left untouched while the
                                        // slice from offset to offset + size is read
                                        // little-endian.
                                        ByteBuffer duplicate = outputBuffer.duplicate();
                                        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
                                        ByteBuffer pcm = duplicate.order(byteOrder);
                                        ((Buffer) pcm).position(decoderInfo.offset);
                                        ((Buffer) pcm).limit(decoderInfo.offset + decoderInfo.size);
                                        // Encoding 4 is ENCODING_PCM_FLOAT with 4-byte samples and
                                        // 16-bit PCM uses 2; any other encoding is rejected on the
                                        // next line.
                                        int bytesPerSample = pcmEncoding == 4 ? 4 : 2;
                                        if (pcmEncoding != 2 && pcmEncoding != 4) {
                                            throw new IOException("\u0410\u0443\u0434\u0438\u043e PCM \u043f\u0456\u0448\u0456\u043c\u0456 \u049b\u043e\u043b\u0436\u0435\u0442\u0456\u043c\u0441\u0456\u0437.");
                                        }
                                        // Integer division drops a trailing partial frame; e.g.
                                        // 4096 bytes of 16-bit stereo give 4096 / (2 * 2) = 1024
                                        // frames and a 2048-byte mono buffer.
                                        int frameCount = pcm.remaining() / (bytesPerSample * channelCount);
                                        ByteBuffer mono = ByteBuffer.allocate(frameCount * 2).order(byteOrder);
                                        for (int frame = 0; frame < frameCount; frame++) {
                                            double sum = 0.0d;
                                            for (int channel = 0; channel < channelCount; channel++) {
                                                // Shorts are scaled by 1/32768 into [-1, 1) and
                                                // floats are taken as they are, so all channels are
                                                // averaged on the same scale.
                                                sum += bytesPerSample == 4 ? pcm.getFloat() : pcm.getShort() / 32768.0d;
                                            }
                                            double sample = sum / channelCount;
                                            // Clamping keeps float input beyond full scale in
                                            // range; e.g. a 16-bit frame of 16384 and 16384
                                            // averages to 0.5, and 32767 * 0.5 = 16383.5 truncates
                                            // to 16383.
                                            if (sample < -1.0d) {
                                                sample = -1.0d;
                                            } else if (sample > 1.0d) {
                                                sample = 1.0d;
                                            }
                                            mono.putShort((short) (32767 * sample));
                                        }
                                        ((Buffer) mono).flip();
                                        // The mono chunk goes in with false as the final argument;
                                        // the single call after the loop passes null and true
                                        // instead.
                                        VideoTranslatePlugin.feedEncoder(codecHolder, encodedTotal, sampleRate, encoderInfo, muxerStarted, muxerTrackIndex, mediaMuxer, encoderDone, mono, false);
                                    }
                                    endOfStream = (decoderInfo.flags & 4) != 0;
                                } finally {
                                    // Released in finally so the decoder gets its buffer back even
                                    // when the conversion throws.
                                    decoder.releaseOutputBuffer(outputIndex, false);
                                }
                                nanoTime = System.nanoTime();
                                // Flag 4 on an output buffer ends the decode loop once that buffer
                                // has been passed on.
                                outputDone = endOfStream;
                            }
                            // 30,000,000,000 ns is 30 s without progress on either side of the
                            // decoder.
                            if (System.nanoTime() - nanoTime > 30000000000L) {
                                throw new IOException("\u0410\u0443\u0434\u0438\u043e\u043d\u044b \u043e\u049b\u0443 \u0443\u0430\u049b\u044b\u0442\u044b \u0430\u044f\u049b\u0442\u0430\u043b\u0434\u044b.");
                            }
                        }
                        // A total still at 0 means nothing was counted through the encoder, so the
                        // task fails instead of producing a file without audio.
                        if (encodedTotal.element == 0L) {
                            throw new IOException("\u0412\u0438\u0434\u0435\u043e\u0434\u0430 \u0434\u044b\u0431\u044b\u0441 \u0442\u0430\u0431\u044b\u043b\u043c\u0430\u0434\u044b.");
                        }
                        // Called once, after all PCM has been fed; the drain loop below then runs
                        // until encoderDone is set.
                        VideoTranslatePlugin.feedEncoder(codecHolder, encodedTotal, sampleRate, encoderInfo, muxerStarted, muxerTrackIndex, mediaMuxer, encoderDone, null, true);
                        // Unlike the decode watchdog this deadline is fixed, so draining must
                        // finish within 30 s in total.
                        long deadline = System.nanoTime() + 30000000000L;
                        while (!encoderDone.element) {
                            // Each drain waits up to 10 ms.
                            VideoTranslatePlugin.drainEncoder(codecHolder, encoderInfo, muxerStarted, muxerTrackIndex, mediaMuxer, encoderDone, 10000L);
                            if (System.nanoTime() > deadline) {
                                throw new IOException("\u0410\u0443\u0434\u0438\u043e \u043a\u043e\u0434\u0442\u0430\u0443 \u0430\u044f\u049b\u0442\u0430\u043b\u043c\u0430\u0434\u044b.");
                            }
                        }
                    } catch (Throwable th) {
                        // Failure cleanup runs decoder, then encoder, then muxer and extractor;
                        // stop errors are swallowed so the original throwable is the one rethrown.
                        if (decoder != null) {
                            try {
                                decoder.stop();
                            } catch (Exception e) {
                            }
                        }
                        if (decoder != null) {
                            decoder.release();
                        }
                        try {
                            MediaCodec encoder = (MediaCodec) codecHolder.element;
                            if (encoder != null) {
                                encoder.stop();
                            }
                        } catch (Exception e) {
                        }
                        MediaCodec encoder = (MediaCodec) codecHolder.element;
                        if (encoder != null) {
                            encoder.release();
                        }
                        try {
                            if (muxerStarted.element && mediaMuxer != null) {
                                mediaMuxer.stop();
                            }
                        } finally {
                            if (mediaMuxer != null) {
                                try {
                                    mediaMuxer.release();
                                } catch (Throwable releaseError) {
                                    // If the muxer's release throws, the extractor is still
                                    // released before that error propagates.
                                    mediaExtractor.release();
                                    throw releaseError;
                                }
                            }
                            mediaExtractor.release();
                        }
                        throw th;
                    }
                    try {
                        // decoder is non-null here because the try block assigned it before it
                        // could finish normally.
                        decoder.stop();
                    } catch (Exception e) {
                    }
                    decoder.release();
                    try {
                        MediaCodec encoder = (MediaCodec) codecHolder.element;
                        if (encoder != null) {
                            encoder.stop();
                        }
                    } catch (Exception e) {
                    }
                    MediaCodec encoder = (MediaCodec) codecHolder.element;
                    if (encoder != null) {
                        encoder.release();
                    }
                    try {
                        // Unlike the failure path, an error from this stop propagates, once the
                        // nested finally blocks have released the muxer and the extractor.
                        if (muxerStarted.element) {
                            mediaMuxer.stop();
                        }
                    } finally {
                        try {
                            mediaMuxer.release();
                        } finally {
                            mediaExtractor.release();
                        }
                    }
                    return target;
                }
                default: {
                    // Copies the first audio track into the target file without re-encoding.
                    Intrinsics.checkNotNull(source);
                    Intrinsics.checkNotNull(target);
                    File parentFile = new File(target).getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    MediaExtractor mediaExtractor = new MediaExtractor();
                    MediaMuxer mediaMuxer = null;
                    try {
                        mediaExtractor.setDataSource(source);
                        int trackCount = mediaExtractor.getTrackCount();
                        int trackIndex = -1;
                        MediaFormat trackFormat = null;
                        for (int i = 0; i < trackCount; i++) {
                            MediaFormat format = mediaExtractor.getTrackFormat(i);
                            Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
                            String mime = format.getString("mime");
                            // A track without a mime type is treated as an empty string, so it is
                            // skipped instead of failing startsWith.
                            if (mime == null) {
                                mime = "";
                            }
                            // The false argument keeps the prefix match case-sensitive; the loop
                            // breaks at the first match, so only the first audio track is copied.
                            if (StringsKt.startsWith(mime, "audio/", false)) {
                                trackIndex = i;
                                trackFormat = format;
                                break;
                            }
                        }
                        if (trackIndex < 0 || trackFormat == null) {
                            throw new IOException("Видеода аудио трек жоқ");
                        }
                        mediaExtractor.selectTrack(trackIndex);
                        mediaMuxer = new MediaMuxer(target, 0);
                        // MediaMuxer accepts addTrack only before start; the track keeps its
                        // compressed format, so no codec is involved in this branch.
                        int addTrack = mediaMuxer.addTrack(trackFormat);
                        mediaMuxer.start();
                        // Sized from the track's max-input-size when present, else 262144 bytes
                        // (256 KiB), and reused for every sample.
                        ByteBuffer buffer = ByteBuffer.allocate(trackFormat.containsKey("max-input-size") ? trackFormat.getInteger("max-input-size") : 262144);
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        while (true) {
                            int readSampleData = mediaExtractor.readSampleData(buffer, 0);
                            // A negative read marks the end of the track and ends the copy.
                            if (readSampleData < 0) {
                                break;
                            }
                            bufferInfo.offset = 0;
                            bufferInfo.size = readSampleData;
                            bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                            // Extractor flag 1 is SAMPLE_FLAG_SYNC and muxer flag 1 is
                            // BUFFER_FLAG_KEY_FRAME, so sync samples stay marked as key frames and
                            // other sample flags are dropped.
                            bufferInfo.flags = (mediaExtractor.getSampleFlags() & 1) != 0 ? 1 : 0;
                            mediaMuxer.writeSampleData(addTrack, buffer, bufferInfo);
                            mediaExtractor.advance();
                        }
                    } catch (Throwable th) {
                        // Stop and release errors are swallowed here so the original failure is
                        // what propagates, after the extractor is released.
                        if (mediaMuxer != null) {
                            try {
                                mediaMuxer.stop();
                            } catch (Exception e) {
                            }
                        }
                        if (mediaMuxer != null) {
                            try {
                                mediaMuxer.release();
                            } catch (Exception e) {
                            }
                        }
                        mediaExtractor.release();
                        throw th;
                    }
                    // A failed stop leaves the file unfinished, so its error is thrown once all is
                    // released.
                    Exception stopError = null;
                    try {
                        // mediaMuxer is non-null here because the try block only completes after
                        // creating and starting it.
                        mediaMuxer.stop();
                    } catch (Exception e) {
                        stopError = e;
                    }
                    try {
                        mediaMuxer.release();
                    } catch (Exception e) {
                    }
                    mediaExtractor.release();
                    if (stopError != null) {
                        throw stopError;
                    }
                    return target;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the caught throwable leave invoke as it is; the RuntimeException
        // return type exists only for the throw at the call site.
        throw (T) thrown;
    }
}
