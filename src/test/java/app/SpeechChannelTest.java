/*
 * Drives the speech method channel end to end through the Channels harness. Calls go in by channel
 * name and method, and each reply comes back as a list whose first element is either the success
 * value or an error code. prepare loads the tiny model written by TinyModel; after that,
 * transcribeFile and the startRecording, stopRecording and cancelRecording calls turn audio into
 * text. Status, progress and level events collect in channels.events along the way. Memory is
 * faked through the shadow ActivityManager, the microphone through ShadowAudioRecord and
 * permission answers through the activity's onRequestPermissionsResult, and the recording tests
 * step the main looper by hand.
 */
package app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.AudioRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import app.start.DeviceExtractor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceExtractor.class)
public class SpeechChannelTest {
    static final String SPEECH = "com.telegei.app/secretary_r4";

    /**
     * Sets the total memory that the shadow ActivityManager reports. prepare answers
     * memory_required for 0 bytes before it looks at its arguments, while 4_000_000_000 passes.
     */
    static Channels withMemory(long bytes) {
        Channels channels = new Channels();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        ShadowActivityManager manager = shadowOf((ActivityManager) channels.activity.getSystemService(Context.ACTIVITY_SERVICE));
        manager.setMemoryInfo(info);
        return channels;
    }

    /** MainActivity with a tiny model prepared. */
    static Channels prepared() throws Exception {
        Channels channels = withMemory(4_000_000_000L);
        java.io.File dir = TinyModel.write(new java.io.File(channels.activity.getCacheDir(), "model"));
        Map<String, Object> args = new HashMap<>();
        args.put("modelDirectory", dir.getPath());
        args.put("modelName", "Tiny");
        // A successful call answers a single null, so an error code here fails the helper itself
        // rather than a later step.
        assertEquals(Collections.singletonList(null), channels.call(SPEECH, "prepare", args));
        return channels;
    }

    /**
     * Error replies carry their code as the first list element. The raw List cast is needed
     * because replies are untyped.
     */
    static Object code(Object reply) {
        return ((List) reply).get(0);
    }

    @Test
    public void prepareNeedsMemoryAndAModelFolder() throws Exception {
        assertEquals("memory_required", code(withMemory(0L).call(SPEECH, "prepare", Collections.emptyMap())));
        Channels channels = withMemory(4_000_000_000L);
        assertEquals("model_missing", code(channels.call(SPEECH, "prepare", Collections.emptyMap())));
        // A folder without the model's files fails to load and answers with an error.
        Map<String, Object> args = new HashMap<>();
        args.put("modelDirectory", channels.activity.getCacheDir().getPath());
        assertEquals("UNEXPECTED_ERROR", code(channels.call(SPEECH, "prepare", args)));
        // Even a failed load leaves a status event as the first event.
        assertEquals("status", ((Map) channels.events.get(0)).get("event"));
    }

    @Test
    public void transcribeFileNeedsAPathAndAModel() throws Exception {
        Channels channels = new Channels();
        // Without prepare, a missing path answers file_missing, and a path with no model loaded
        // answers speech_failed.
        assertEquals("file_missing", code(channels.call(SPEECH, "transcribeFile", Collections.emptyMap())));
        assertEquals("speech_failed", code(channels.call(SPEECH, "transcribeFile", Collections.singletonMap("path", "/none.wav"))));
    }

    @Test
    public void prepareLoadsTheModelAndTranscribeFileAnswersTheText() throws Exception {
        Channels channels = prepared();
        // The first two events are the status messages from before and after loading, compared as
        // exact strings.
        assertEquals(Arrays.asList("Tiny жүктелуде…", "Tiny дайын · Қазақша тіл декодері қосулы"),
                Arrays.asList(((Map) channels.events.get(0)).get("message"), ((Map) channels.events.get(1)).get("message")));
        java.io.File wav = DeviceAndExportTest.wav(channels.activity.getCacheDir(), "speech.wav", TranscriberTest.samples());
        Map reply = (Map) ((List) channels.call(SPEECH, "transcribeFile", Collections.singletonMap("path", wav.getPath()))).get(0);
        assertEquals("ab", reply.get("text"));
        // TranscriberTest.samples() holds two seconds at 16 kHz (32000 samples), so the reported
        // duration is 2.0.
        assertEquals(2.0, (Double) reply.get("duration"), 1e-9);
        assertEquals("progress", ((Map) channels.events.get(channels.events.size() - 1)).get("event"));
    }

    @Test
    public void aRecordingIsWrittenAsWavStoppedAndTranscribed() throws Exception {
        Channels channels = prepared();
        short[] given = TranscriberTest.samples();
        // A one-element array acts as a mutable counter, because the anonymous source can only
        // capture effectively final locals. It also lets the wait loop below see how many samples
        // have been read.
        int[] read = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (read[0] >= given.length) {
                    // After the given samples the microphone hears silence, ten times faster than real time.
                    try {
                        // For example, a request of 1600 samples is 100 ms of audio at 16 kHz but
                        // sleeps only 10 ms.
                        Thread.sleep(size / 160L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Every call fills the whole requested size: given samples while they last, then
                // zeros. The counter keeps rising past the end.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = read[0] < given.length ? given[read[0]] : 0;
                    read[0]++;
                }
                return size;
            }
        });
        shadowOf((Application) channels.activity.getApplicationContext()).grantPermissions("android.permission.RECORD_AUDIO");
        assertEquals(Collections.singletonList(null), channels.call(SPEECH, "startRecording", null));
        // While a recording runs, a second start is refused rather than queued.
        assertEquals("already_recording", code(channels.call(SPEECH, "startRecording", null)));
        // The output file is read from the session before stopping, because the test still needs
        // it after the recording ends.
        java.io.File file = (java.io.File) channels.activity.speechRecorder.session.outputFile;
        // The main looper runs during a recording, as on a device, until the samples are read and a level has come.
        long deadline = System.currentTimeMillis() + 60_000L;
        // The loop ends once every given sample has been read and at least one level event has
        // arrived. The 60-second deadline makes a stuck recorder fail the test instead of hanging
        // it.
        while ((read[0] < given.length || !channels.events.stream().anyMatch(event -> "level".equals(((Map) event).get("event"))))
                && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs posted tasks only when idled, so events and recorder
            // work queued on it need this step.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        Map reply = (Map) ((List) channels.call(SPEECH, "stopRecording", null)).get(0);
        assertEquals("ab", reply.get("text"));
        // The file is parsed as a canonical 44-byte WAV header in little-endian order. Bytes 24 to
        // 27 hold the sample rate, bytes 40 to 43 hold the data size, and the samples start at
        // byte 44.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(16000, wav.getInt(24));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // The given samples must appear first and unchanged; the silence read afterwards follows
        // them.
        for (int i = 0; i < given.length; i++) {
            assertEquals(given[i], wav.getShort(44 + 2 * i));
        }
        assertTrue(channels.events.stream().anyMatch(event -> "level".equals(((Map) event).get("event"))));
        // Stopping ended the session, so a second stop answers not_recording.
        assertEquals("not_recording", code(channels.call(SPEECH, "stopRecording", null)));
    }

    @Test
    public void withoutThePermissionTheCallWaitsForTheAnswer() throws Exception {
        Channels channels = new Channels();
        Object[] answer = new Object[1];
        // Sent through the harness's raw path so the reply can arrive later. With the permission
        // not granted, the call stays unanswered.
        channels.dart.dartSend(SPEECH, new io.flutter.plugin.common.MethodCall("startRecording", null), reply -> answer[0] = reply);
        assertNull(answer[0]);
        // The pending call already counts as a recording, so another start is refused.
        assertEquals("already_recording", code(channels.call(SPEECH, "startRecording", null)));
        // A grant result of -1 is PackageManager.PERMISSION_DENIED, and it completes the waiting
        // call with permission_denied.
        channels.activity.onRequestPermissionsResult(24681, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
        assertEquals("permission_denied", code(answer[0]));
    }

    @Test
    public void cancelDropsTheRecordingAndDisposeReleasesTheModel() throws Exception {
        Channels channels = prepared();
        shadowOf((Application) channels.activity.getApplicationContext()).grantPermissions("android.permission.RECORD_AUDIO");
        channels.call(SPEECH, "startRecording", null);
        java.io.File file = (java.io.File) channels.activity.speechRecorder.session.outputFile;
        assertEquals(Collections.singletonList(null), channels.call(SPEECH, "cancelRecording", null));
        assertEquals(Collections.singletonList(null), channels.call(SPEECH, "dispose", null));
        // After cancel and dispose, the partial file is gone and the pipeline is null. The
        // recorder then refuses to stop, and transcribing the removed file fails.
        assertTrue(!file.exists());
        assertEquals("not_recording", code(channels.call(SPEECH, "stopRecording", null)));
        assertNull(channels.activity.speechRecorder.pipeline);
        assertEquals("speech_failed", code(channels.call(SPEECH, "transcribeFile", Collections.singletonMap("path", file.getPath()))));
    }
}
