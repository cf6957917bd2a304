/*
 * Writes a shortened copy of a media file without re-encoding. Its video track, plus its audio
 * track when one exists, is copied into a new MPEG-4 file up to a bound derived from
 * durationSeconds. Two extractors open the same source so the video and audio tracks each keep
 * their own read position. Both tracks are added before the muxer starts.
 * VideoTranslatePlugin.copySamplesUntil then copies the video track, and afterwards the audio
 * track. The output path is returned; on failure the muxer and both extractors are released and
 * the error leaves through rethrow.
 */
package video.dub;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;

public final class TrimVideoTask implements Function0 {
    public final String sourcePath;
    public final String outputPath;
    public final Integer durationSeconds;

    public TrimVideoTask(VideoTranslatePlugin videoTranslatePlugin, String sourcePath, String outputPath, Integer durationSeconds) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.durationSeconds = durationSeconds;
    }

    @Override // Function0
    public final Object invoke() {
        try {
            String source = this.sourcePath;
            Intrinsics.checkNotNull(source);
            String output = this.outputPath;
            Intrinsics.checkNotNull(output);
            Integer seconds = this.durationSeconds;
            // A null duration becomes 0, so null, zero and negative values all fail before any
            // folder or file is created.
            long duration = seconds != null ? seconds.intValue() : 0L;
            if (duration <= 0) {
                throw new IOException("Қысқарту ұзақтығы дұрыс емес");
            }
            File parentFile = new File(output).getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            MediaExtractor videoExtractor = new MediaExtractor();
            MediaExtractor audioExtractor = new MediaExtractor();
            MediaMuxer mediaMuxer = null;
            try {
                videoExtractor.setDataSource(source);
                audioExtractor.setDataSource(source);
                int videoTrackIndex = VideoTranslatePlugin.findTrackIndex(videoExtractor, "video/");
                int audioTrackIndex = VideoTranslatePlugin.findTrackIndex(audioExtractor, "audio/");
                // A missing video track fails the task; a missing audio track only leaves the
                // output without audio, with audioTrack set to -1.
                if (videoTrackIndex < 0) {
                    throw new IOException("Видео трек жоқ");
                }
                MediaFormat trackFormat = videoExtractor.getTrackFormat(videoTrackIndex);
                Intrinsics.checkNotNullExpressionValue(trackFormat, "getTrackFormat(...)");
                videoExtractor.selectTrack(videoTrackIndex);
                if (audioTrackIndex >= 0) {
                    audioExtractor.selectTrack(audioTrackIndex);
                }
                // Format 0 is MUXER_OUTPUT_MPEG_4; MediaMuxer accepts addTrack only before start,
                // so both tracks are registered first.
                mediaMuxer = new MediaMuxer(output, 0);
                int videoTrack = mediaMuxer.addTrack(trackFormat);
                int audioTrack = audioTrackIndex >= 0 ? mediaMuxer.addTrack(audioExtractor.getTrackFormat(audioTrackIndex)) : -1;
                mediaMuxer.start();
                // The seconds value times 1000, e.g. 15 gives 15000, is the bound handed to
                // copySamplesUntil for both tracks.
                long limit = 1000L * duration;
                // The video is copied up to the bound in one call before any audio sample is
                // written.
                VideoTranslatePlugin.copySamplesUntil(videoExtractor, mediaMuxer, videoTrack, trackFormat, limit);
                if (audioTrackIndex >= 0 && audioTrack >= 0) {
                    MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
                    Intrinsics.checkNotNullExpressionValue(audioFormat, "getTrackFormat(...)");
                    VideoTranslatePlugin.copySamplesUntil(audioExtractor, mediaMuxer, audioTrack, audioFormat, limit);
                }
            } catch (Throwable th) {
                // Stop and release errors are swallowed here so the original failure propagates
                // after both extractors are released.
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
                videoExtractor.release();
                audioExtractor.release();
                throw th;
            }
            // A failed stop leaves the file unfinished, so its error is thrown once all is released.
            Exception stopError = null;
            try {
                // mediaMuxer is non-null here since the try block only ends normally after
                // creating and starting it.
                mediaMuxer.stop();
            } catch (Exception e) {
                stopError = e;
            }
            try {
                mediaMuxer.release();
            } catch (Exception e) {
            }
            videoExtractor.release();
            audioExtractor.release();
            if (stopError != null) {
                throw stopError;
            }
            return output;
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
