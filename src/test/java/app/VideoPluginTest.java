/*
 * Exercises the video plugin under Robolectric, with DeviceExtractor and DeviceMuxer shadowing the
 * platform media classes so that tracks live in memory. Most tests register input tracks with
 * DeviceExtractor.addTrack and invoke plugin methods through Channels.call on the VIDEO channel.
 * They then read back what was written through DeviceExtractor.tracks(path), whose entries are
 * Object arrays of format, samples, times and flags. A successful call replies with a one-element
 * list holding its result, while a refused one replies with a list whose first element is an error
 * code such as VIDEODUB or UNEXPECTED_ERROR. The WAV and encoder tests call static helpers of
 * VideoTranslatePlugin directly, and the last test drives RemapFunction alone.
 */
package app;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.start.DeviceExtractor;
import app.start.DeviceMuxer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import video.dub.RemapFunction;
import video.dub.TimelineSegment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceExtractor.class, DeviceMuxer.class})
public class VideoPluginTest {
    // Channel name that every Channels.call in this class targets.
    static final String VIDEO = "telegei_video_translate_plugin";

    // Turns alternating key and value arguments into a map. Keys must be Strings or the cast
    // throws, an odd count throws ArrayIndexOutOfBoundsException on the missing value, and a
    // repeated key keeps its last value.
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void probeDurationMsReadsTheVideosDuration() throws Exception {
        Channels channels = new Channels();
        // Key 9 is MediaMetadataRetriever's duration key. Only /v.mp4 gets metadata, so the
        // /none.mp4 call below has no duration to read and gets the VIDEODUB code.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/v.mp4"), 9, "12345");
        // The string metadata comes back parsed into the Long 12345, wrapped in a one-element
        // reply.
        assertEquals(Collections.singletonList(12345L), channels.call(VIDEO, "probeDurationMs", args("videoPath", "/v.mp4")));
        assertEquals("VIDEODUB", ((List) channels.call(VIDEO, "probeDurationMs", args("videoPath", "/none.mp4"))).get(0));
    }

    /** A track of one-byte samples 0, 1, 2 ... at the given times. */
    static void track(String path, MediaFormat format, long... timesUs) {
        List<byte[]> samples = new java.util.ArrayList<>();
        for (int i = 0; i < timesUs.length; i++) {
            samples.add(new byte[]{(byte) i});
        }
        // The last array gives every sample the flag 0. tracks(path) later returns format,
        // samples, times and flags as one array per track, which times and samples below index
        // into.
        DeviceExtractor.addTrack(path, format, samples, timesUs, new int[timesUs.length]);
    }

    // Presentation times, in microseconds, of the given track.
    static long[] times(String path, int track) {
        return (long[]) DeviceExtractor.tracks(path).get(track)[2];
    }

    static List<byte[]> samples(String path, int track) {
        return (List<byte[]>) DeviceExtractor.tracks(path).get(track)[1];
    }

    @Test
    public void trimVideoKeepsTheSamplesUpToTheLimit() throws Exception {
        Channels channels = new Channels();
        track("/in.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16), 0, 1_000_000, 2_000_000);
        track("/in.mp4", MediaFormat.createAudioFormat("audio/raw", 16000, 1), 0, 500_000, 1_500_000);
        String out = new File(channels.activity.getCacheDir(), "t.mp4").getPath();
        // maxDurationMs 1000 is a 1,000,000 µs limit, and a sample exactly at the limit is kept.
        // Video keeps 0 and 1,000,000 and drops 2,000,000; audio keeps 0 and 500,000 and drops
        // 1,500,000, each in its own output track.
        assertEquals(Collections.singletonList(out), channels.call(VIDEO, "trimVideo", args("videoPath", "/in.mp4", "outPath", out, "maxDurationMs", 1000)));
        assertArrayEquals(new long[]{0, 1_000_000}, times(out, 0));
        assertArrayEquals(new long[]{0, 500_000}, times(out, 1));
        // Leaving out maxDurationMs is refused with the VIDEODUB code rather than treated as no
        // limit.
        assertEquals("VIDEODUB", ((List) channels.call(VIDEO, "trimVideo", args("videoPath", "/in.mp4", "outPath", out))).get(0));
        // A video that starts after the limit leaves the muxer nothing to finish.
        track("/late.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16), 2_000_000);
        List late = (List) channels.call(VIDEO, "trimVideo", args("videoPath", "/late.mp4", "outPath", out, "maxDurationMs", 1000));
        assertEquals("UNEXPECTED_ERROR", late.get(0));
    }

    @Test
    public void remuxPutsTheWavsAudioUnderTheVideoMovedByTheTimeline() throws Exception {
        Channels channels = new Channels();
        track("/in.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16), 0, 1_000_000, 3_000_000);
        File wav = DeviceAndExportTest.wav(channels.activity.getCacheDir(), "dub.wav", (short) 1, (short) -2);
        String out = new File(channels.activity.getCacheDir(), "dub.mp4").getPath();
        // Given out of order and with an empty range, which is dropped.
        List<Map<String, Object>> timeline = Arrays.asList(
                args("sourceStartMs", 2000, "sourceEndMs", 4000, "outputStartMs", 5000, "outputEndMs", 7000),
                args("sourceStartMs", 0, "sourceEndMs", 2000, "outputStartMs", 0, "outputEndMs", 4000),
                args("sourceStartMs", 1000, "sourceEndMs", 1000, "outputStartMs", 0, "outputEndMs", 9000));
        Object reply = channels.call(VIDEO, "remux", args("videoPath", "/in.mp4", "audioPath", wav.getPath(), "outPath", out, "timeline", timeline));
        assertEquals(Collections.singletonList(out), reply);
        // Worked trace, with segments taken in source order. Source 0-2000 ms maps to 0-4000 ms,
        // so the sample at 1,000,000 µs lands at 0 + 1000 × 4000/2000 = 2000 ms. The sample at
        // 3,000,000 µs falls in 2000-4000 → 5000-7000 and lands at 5000 + 1000 = 6000 ms, and 0
        // stays 0.
        assertArrayEquals(new long[]{0, 2_000_000, 6_000_000}, times(out, 0));
        // The mime audio/mp4a-latm shows the audio track is written as AAC.
        assertEquals("audio/mp4a-latm", ((MediaFormat) DeviceExtractor.tracks(out).get(1)[0]).getString("mime"));
        // The WAV's 16-bit samples 1 and -2 arrive as little-endian bytes: 1 gives 1, 0 and -2
        // gives -2, -1.
        assertArrayEquals(new byte[]{1, 0, -2, -1}, samples(out, 1).get(0));
        // Without a timeline the times are kept, raised where needed to keep them strictly increasing.
        track("/same.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16), 1000, 1000, 900);
        channels.call(VIDEO, "remux", args("videoPath", "/same.mp4", "audioPath", wav.getPath(), "outPath", out));
        // Worked: the first 1000 stays, the repeated 1000 becomes 1001, and 900, below its
        // predecessor, becomes 1002, so each time is at least one above the one before.
        assertArrayEquals(new long[]{1000, 1001, 1002}, times(out, 0));
        // A WAV passed as videoPath gives no video track to remux, so the reply is the VIDEODUB
        // code.
        List noVideo = (List) channels.call(VIDEO, "remux", args("videoPath", wav.getPath(), "audioPath", wav.getPath(), "outPath", out));
        assertEquals("VIDEODUB", noVideo.get(0));
    }

    @Test
    public void compressAudioEncodesAStereoSourceAsMonoAac() throws Exception {
        Channels channels = new Channels();
        // One stereo frame of little-endian 16-bit samples: e8 03 is 1000 on the left and b8 0b is
        // 3000 on the right.
        byte[] stereo = {(byte) 0xe8, 0x03, (byte) 0xb8, 0x0b};
        DeviceExtractor.addTrack("/in.mp4", MediaFormat.createAudioFormat("audio/raw", 16000, 2),
                Collections.singletonList(stereo), new long[]{0}, new int[1]);
        String out = new File(channels.activity.getCacheDir(), "c.m4a").getPath();
        assertEquals(Collections.singletonList(out), channels.call(VIDEO, "compressAudio", args("videoPath", "/in.mp4", "outPath", out)));
        MediaFormat format = (MediaFormat) DeviceExtractor.tracks(out).get(0)[0];
        // A channel count of one means the two inputs were mixed down before encoding.
        assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // (1000 + 3000) / 2 is 2000 / 32768, written as (short) (32767 * that) = 1999.
        assertArrayEquals(new byte[]{(byte) 0xcf, 0x07}, samples(out, 0).get(0));
    }

    @Test
    public void wavParsingSkipsUnknownChunksAndNeedsAData() throws Exception {
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        // A WAV holding the single 16-bit sample 5.
        File wav = DeviceAndExportTest.wav(dir, "x.wav", (short) 5);
        byte[] bytes = Files.readAllBytes(wav.toPath());
        byte[] withList = new byte[bytes.length + 10];
        System.arraycopy(bytes, 0, withList, 0, 12);
        // Splices a 10-byte LIST chunk in right after the 12-byte RIFF header: the id, a
        // little-endian size of 2, then the two payload bytes 9, 9. Every chunk after it moves 10
        // bytes later.
        System.arraycopy(new byte[]{'L', 'I', 'S', 'T', 2, 0, 0, 0, 9, 9}, 0, withList, 12, 10);
        System.arraycopy(bytes, 12, withList, 22, bytes.length - 12);
        Files.write(wav.toPath(), withList);
        String out = new File(dir, "x.m4a").getPath();
        video.dub.VideoTranslatePlugin.convertWavToAac(wav.getPath(), out);
        // The sample 5 still arrives as bytes 5, 0, so the parser stepped over the LIST chunk by
        // its size.
        assertArrayEquals(new byte[]{5, 0}, samples(out, 0).get(0));
        // In the canonical PCM layout the data chunk starts at byte 36, so keeping only 36 bytes
        // leaves no data chunk and convertWavToAac throws IOException.
        Files.write(wav.toPath(), Arrays.copyOf(bytes, 36));
        org.junit.Assert.assertThrows(java.io.IOException.class, () -> video.dub.VideoTranslatePlugin.convertWavToAac(wav.getPath(), out));
    }

    @Test
    public void feedEncoderRefusesAnOddByteAndEndsTheStreamAfterAllItsChunks() throws Exception {
        kotlin.jvm.internal.Ref.ObjectRef encoder = new kotlin.jvm.internal.Ref.ObjectRef();
        kotlin.jvm.internal.Ref.IntRef rate = new kotlin.jvm.internal.Ref.IntRef();
        rate.element = 16000;
        // prepareEncoder is given the encoder holder and the 16000 rate, and feedEncoder and
        // drainEncoder then take the same holder.
        video.dub.VideoTranslatePlugin.prepareEncoder(encoder, rate);
        android.media.MediaMuxer muxer = new android.media.MediaMuxer(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "o.m4a").getPath(), 0);
        // One byte is half of a 16-bit sample, so feedEncoder throws IOException instead of
        // feeding it.
        org.junit.Assert.assertThrows(java.io.IOException.class, () -> video.dub.VideoTranslatePlugin.feedEncoder(encoder,
                new kotlin.jvm.internal.Ref.LongRef(), rate, new android.media.MediaCodec.BufferInfo(), new kotlin.jvm.internal.Ref.BooleanRef(),
                new kotlin.jvm.internal.Ref.IntRef(), muxer, new kotlin.jvm.internal.Ref.BooleanRef(), java.nio.ByteBuffer.wrap(new byte[]{1}), false));
        // More PCM than one input buffer (512 bytes here) holds, given with the end of the stream.
        encoder.element = null;
        video.dub.VideoTranslatePlugin.prepareEncoder(encoder, rate);
        String out = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "e.m4a").getPath();
        android.media.MediaMuxer whole = new android.media.MediaMuxer(out, 0);
        kotlin.jvm.internal.Ref.BooleanRef started = new kotlin.jvm.internal.Ref.BooleanRef();
        kotlin.jvm.internal.Ref.IntRef track = new kotlin.jvm.internal.Ref.IntRef();
        kotlin.jvm.internal.Ref.BooleanRef done = new kotlin.jvm.internal.Ref.BooleanRef();
        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        // 1500 bytes in 512-byte input buffers fill three of them with 512, 512 and 476 bytes,
        // which is why three flags are checked below.
        video.dub.VideoTranslatePlugin.feedEncoder(encoder, new kotlin.jvm.internal.Ref.LongRef(), rate, info, started, track, whole, done,
                java.nio.ByteBuffer.wrap(new byte[1500]), true);
        // Drains until drainEncoder sets done, each call passing 10000L as its wait.
        while (!done.element) {
            video.dub.VideoTranslatePlugin.drainEncoder(encoder, info, started, track, whole, done, 10000L);
        }
        whole.stop();
        // All 1500 bytes reach the muxed track, however they are split into samples.
        assertEquals(1500, samples(out, 0).stream().mapToInt(sample -> sample.length).sum());
        // Only the buffer that takes the last of the PCM carries the end flag.
        assertArrayEquals(new int[]{0, 0, 4}, (int[]) DeviceExtractor.tracks(out).get(0)[3]);
    }

    @Test
    public void extractAudioCopiesTheAudioTrack() throws Exception {
        Channels channels = new Channels();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 16, 16);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        DeviceExtractor.addTrack("/in.mp4", video, Collections.singletonList(new byte[]{9, 9}), new long[]{0}, new int[1]);
        // Audio is the second track, so finding its bytes 1, 2, 3 in the output, and not the
        // video's 9, 9, shows extractAudio picked the audio track.
        DeviceExtractor.addTrack("/in.mp4", audio, Collections.singletonList(new byte[]{1, 2, 3}), new long[]{0}, new int[1]);
        String out = new File(channels.activity.getCacheDir(), "out/a.m4a").getPath();
        assertEquals(Collections.singletonList(out), channels.call(VIDEO, "extractAudio", args("videoPath", "/in.mp4", "outPath", out)));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out).toPath()));
        // Nothing was registered for /none.mp4, so there is no audio track and the reply is
        // VIDEODUB.
        List noAudio = (List) channels.call(VIDEO, "extractAudio", args("videoPath", "/none.mp4", "outPath", out));
        assertEquals("VIDEODUB", noAudio.get(0));
    }

    @Test
    public void compressAudioRefusesBlankPathsAndUnknownMethodsAreNotImplemented() throws Exception {
        Channels channels = new Channels();
        // A videoPath of only a space counts as blank and is refused with VIDEODUB.
        List reply = (List) channels.call(VIDEO, "compressAudio", args("videoPath", " ", "outPath", "/o.m4a"));
        assertEquals("VIDEODUB", reply.get(0));
        // A method the plugin does not handle replies null, even with null arguments.
        assertNull(channels.call(VIDEO, "rotate", null));
    }

    @Test
    public void remapMovesTimesBeforeInsideBetweenAndAfterSegments() {
        List<TimelineSegment> timeline = java.util.Arrays.asList(new TimelineSegment(5000, 6000, 9000, 9500),
                new TimelineSegment(1000, 3000, 2000, 6000));
        // With 0 as its last argument, the function remaps microsecond times along the timeline,
        // whose segments are given out of order. Worked, in ms: 500 lies before 1000-3000 and
        // moves by that segment's start shift of 1000, to 1500. 2000 lies inside it and maps to
        // 2000 + 1000 × 4000/2000 = 4000. 4000 lies between segments and takes the next one's
        // start shift, 9000 - 5000, giving 8000. 7000 lies after 5000-6000 and takes its end
        // shift, 9500 - 6000, giving 10500.
        RemapFunction remap = new RemapFunction(null, timeline, 0);
        assertEquals(1_500_000L, remap.invoke(500_000L));
        assertEquals(4_000_000L, remap.invoke(2_000_000L));
        assertEquals(8_000_000L, remap.invoke(4_000_000L));
        assertEquals(10_500_000L, remap.invoke(7_000_000L));
    }
}
