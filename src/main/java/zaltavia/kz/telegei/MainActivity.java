/*
 * Flutter entry activity that creates the SpeechRecorder on the engine's messenger once the engine
 * is configured, and completes the microphone-permission flow for it. A call that the recorder
 * parked in pendingResult waits for the permission answer. onRequestPermissionsResult then either
 * starts recording with that call or fails it with "permission_denied". The same activity instance
 * is handed to the device-id CallHandler.
 */
package zaltavia.kz.telegei;

import android.content.pm.PackageManager;

import app.asr.SpeechRecorder;
import app.channel.CallHandler;

import audio.AudioExporter;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import video.dub.VideoTranslatePlugin;

/**
 * The app's start: registers the speech, device-id and audio-export channels and the video plugin.
 */
public class MainActivity extends FlutterActivity {
    /**
     * This field is set in configureFlutterEngine; onRequestPermissionsResult reads it without a
     * null check, so it relies on that order.
     */
    public SpeechRecorder speechRecorder;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        speechRecorder = new SpeechRecorder(this, messenger);
        new MethodChannel(messenger, "com.telegei.app/device_id").setMethodCallHandler(new CallHandler(this, 12));
        new MethodChannel(messenger, "com.telegei.app/audio_export")
                .setMethodCallHandler(new CallHandler(new AudioExporter(this), 13));
        flutterEngine.getPlugins().add(new VideoTranslatePlugin());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MethodChannel.Result pending = speechRecorder.pendingResult;
        // 24681 is the code that SpeechRecorder's startRecording asks with; the parked call is
        // answered here, once.
        if (requestCode != 24681 || pending == null) {
            return;
        }
        // The field is cleared before the call is answered, so a repeated permission callback
        // finds null and returns.
        speechRecorder.pendingResult = null;
        // An empty grantResults counts as a denial, the same as a refused grant.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            speechRecorder.start(pending);
        } else {
            pending.error("permission_denied", "Микрофонға рұқсат берілмеді.", null);
        }
    }
}
