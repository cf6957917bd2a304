package app;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import video.dub.RemapFunction;
import video.dub.TimelineSegment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {
    static final String VIDEO = "telegei_video_translate_plugin";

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
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/v.mp4"), 9, "12345");
        assertEquals(Collections.singletonList(12345L), channels.call(VIDEO, "probeDurationMs", args("videoPath", "/v.mp4")));
        assertEquals("VIDEODUB", ((List) channels.call(VIDEO, "probeDurationMs", args("videoPath", "/none.mp4"))).get(0));
    }

    @Test
    public void extractAudioCopiesTheAudioTrack() throws Exception {
        Channels channels = new Channels();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 16, 16);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/in.mp4"), video, new byte[]{9, 9});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/in.mp4"), audio, new byte[]{1, 2, 3});
        String out = new File(channels.activity.getCacheDir(), "out/a.m4a").getPath();
        assertEquals(Collections.singletonList(out), channels.call(VIDEO, "extractAudio", args("videoPath", "/in.mp4", "outPath", out)));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out).toPath()));
        List noAudio = (List) channels.call(VIDEO, "extractAudio", args("videoPath", "/none.mp4", "outPath", out));
        assertEquals("VIDEODUB", noAudio.get(0));
    }

    @Test
    public void compressAudioRefusesBlankPathsAndUnknownMethodsAreNotImplemented() throws Exception {
        Channels channels = new Channels();
        List reply = (List) channels.call(VIDEO, "compressAudio", args("videoPath", " ", "outPath", "/o.m4a"));
        assertEquals("VIDEODUB", reply.get(0));
        assertNull(channels.call(VIDEO, "rotate", null));
    }

    @Test
    public void remapMovesTimesBeforeInsideBetweenAndAfterSegments() {
        List<TimelineSegment> timeline = java.util.Arrays.asList(new TimelineSegment(5000, 6000, 9000, 9500),
                new TimelineSegment(1000, 3000, 2000, 6000));
        RemapFunction remap = new RemapFunction(null, timeline, 0);
        assertEquals(1_500_000L, remap.invoke(500_000L));
        assertEquals(4_000_000L, remap.invoke(2_000_000L));
        assertEquals(8_000_000L, remap.invoke(4_000_000L));
        assertEquals(10_500_000L, remap.invoke(7_000_000L));
    }
}
