package video.dub;

import A5.h_2;

import java.io.File;
import java.util.List;

/**
 * Converts the audio file to AAC in a temporary .m4a, then remuxes that file with the video into
 * outputPath, passing segments through.
 */
public final class AudioDubTask implements z5.a_2 {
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

    @Override // z5.a_2
    public final Object b() {
        try {
            VideoTranslatePlugin videoTranslatePlugin = this.dubber;
            List segments = this.segments;
            String video = this.videoPath;
            h_2.b(video);
            String audio = this.audioPath;
            h_2.b(audio);
            String output = this.outputPath;
            h_2.b(output);
            File parentFile = new File(output).getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // The temporary file goes in the default temp directory. The output directory is
            // created first, before any conversion starts.
            File tempFile = File.createTempFile("dub_audio", ".m4a");
            try {
                String absolutePath = tempFile.getAbsolutePath();
                h_2.d(absolutePath, "getAbsolutePath(...)");
                VideoTranslatePlugin.convertWavToAac(audio, absolutePath);
                String encodedPath = tempFile.getAbsolutePath();
                h_2.d(encodedPath, "getAbsolutePath(...)");
                videoTranslatePlugin.remuxVideo(video, encodedPath, output, segments);
                return output;
            } finally {
                // The temporary file is deleted on success and on failure alike. The result of
                // delete is ignored.
                tempFile.delete();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
