package app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.AudioRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechChannelTest {
    static final String SPEECH = "com.telegei.app/secretary_r4";

    static Channels withMemory(long bytes) {
        Channels channels = new Channels();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        ShadowActivityManager manager = shadowOf((ActivityManager) channels.activity.getSystemService(Context.ACTIVITY_SERVICE));
        manager.setMemoryInfo(info);
        return channels;
    }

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
        assertEquals("status", ((Map) channels.events.get(0)).get("event"));
    }

    @Test
    public void transcribeFileNeedsAPathAndAModel() throws Exception {
        Channels channels = new Channels();
        assertEquals("file_missing", code(channels.call(SPEECH, "transcribeFile", Collections.emptyMap())));
        assertEquals("speech_failed", code(channels.call(SPEECH, "transcribeFile", Collections.singletonMap("path", "/none.wav"))));
    }

    @Test
    public void aRecordingStartsStopsAndIsTranscribed() throws Exception {
        Channels channels = new Channels();
        shadowOf((Application) channels.activity.getApplicationContext()).grantPermissions("android.permission.RECORD_AUDIO");
        assertEquals(Collections.singletonList(null), channels.call(SPEECH, "startRecording", null));
        assertEquals("already_recording", code(channels.call(SPEECH, "startRecording", null)));
        java.io.File file = (java.io.File) channels.activity.speechRecorder.session.outputFile;
        Thread.sleep(100L);
        // Stopping writes the WAV and transcribes it; without a prepared model that is an error.
        assertEquals("speech_failed", code(channels.call(SPEECH, "stopRecording", null)));
        byte[] header = java.nio.file.Files.readAllBytes(file.toPath());
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals(header.length - 44, java.nio.ByteBuffer.wrap(header, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals("not_recording", code(channels.call(SPEECH, "stopRecording", null)));
    }

    @Test
    public void withoutThePermissionTheCallWaitsForTheAnswer() throws Exception {
        Channels channels = new Channels();
        Object[] answer = new Object[1];
        channels.dart.dartSend(SPEECH, new io.flutter.plugin.common.MethodCall("startRecording", null), reply -> answer[0] = reply);
        assertNull(answer[0]);
        assertEquals("already_recording", code(channels.call(SPEECH, "startRecording", null)));
        channels.activity.onRequestPermissionsResult(24681, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
        assertEquals("permission_denied", code(answer[0]));
    }

    @Test
    public void cancelAndDisposeAnswerNull() throws Exception {
        Channels channels = new Channels();
        shadowOf((Application) channels.activity.getApplicationContext()).grantPermissions("android.permission.RECORD_AUDIO");
        channels.call(SPEECH, "startRecording", null);
        java.io.File file = (java.io.File) channels.activity.speechRecorder.session.outputFile;
        assertEquals(Collections.singletonList(null), channels.call(SPEECH, "cancelRecording", null));
        assertEquals(Collections.singletonList(null), channels.call(SPEECH, "dispose", null));
        assertTrue(!file.exists());
        assertEquals("not_recording", code(channels.call(SPEECH, "stopRecording", null)));
    }
}
