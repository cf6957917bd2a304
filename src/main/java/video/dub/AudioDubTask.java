/*
 * Builds a dubbed video in one call. It creates the output's parent folders and runs the audio
 * input through VideoTranslatePlugin.convertWavToAac into a temporary .m4a file. It then passes
 * that file's path, with the video path, output path and segment list, to the plugin's remuxVideo
 * and returns the output path. The temporary file lives only as long as the call. Any failure,
 * checked or not, leaves invoke unchanged through rethrow, because Function0.invoke declares no
 * exceptions.
 */
package video.dub;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.List;

public final class AudioDubTask implements Function0 {
    public final VideoTranslatePlugin dubber;
    public final String videoPath;
    public final String audioPath;
    public final String outputPath;
    public final List segments;

    public AudioDubTask(VideoTranslatePlugin videoTranslatePlugin, String videoPath, String audioPath, String outputPath, List segments) {
        this.dubber = videoTranslatePlugin;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.outputPath = outputPath;
        this.segments = segments;
    }

    @Override // Function0
    public final Object invoke() {
        try {
            VideoTranslatePlugin videoTranslatePlugin = this.dubber;
            List segments = this.segments;
            String video = this.videoPath;
            // A null path fails here with a NullPointerException before any folder or file is
            // created.
            Intrinsics.checkNotNull(video);
            String audio = this.audioPath;
            Intrinsics.checkNotNull(audio);
            String output = this.outputPath;
            Intrinsics.checkNotNull(output);
            File parentFile = new File(output).getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            File tempFile = File.createTempFile("dub_audio", ".m4a");
            try {
                String absolutePath = tempFile.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                VideoTranslatePlugin.convertWavToAac(audio, absolutePath);
                String encodedPath = tempFile.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(encodedPath, "getAbsolutePath(...)");
                videoTranslatePlugin.remuxVideo(video, encodedPath, output, segments);
                return output;
            } finally {
                // Runs after both success and failure, so the intermediate file never outlives the
                // call; the boolean result of delete is ignored.
                tempFile.delete();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; the
        // method never returns, and its RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
