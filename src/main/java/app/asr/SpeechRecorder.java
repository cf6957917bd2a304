/*
 * Connects a Flutter method channel and event channel to microphone recording. start() creates a
 * temporary WAV file in the activity cache, starts a MicrophoneRecorder whose level callbacks are
 * tied to the current generation, and sends a status event. cancel() raises the generation, fails
 * any pending result, stops the session and hands its cleanup to a single-thread executor. Status
 * and level events reach Flutter through the main-looper handler and eventSink.
 */
package app.asr;

import app.audio.MicrophoneRecorder;

import app.channel.CallHandler;

import app.dispatch.ReplyRunnable;

import app.events.EventStreamHandler;

import app.tasks.StopRecordingTask;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import zaltavia.kz.telegei.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SpeechRecorder {
   public final Activity activity;
   public final MethodChannel methodChannel;
   public final EventChannel eventChannel;
   /**
    * Main-looper handler; replies and events are posted here because Flutter expects them on the
    * platform thread.
    */
   public final Handler handler;
   /**
    * A single worker thread, so stop tasks for successive sessions run one after another in the
    * order submitted.
    */
   public final ExecutorService executor;
   public final AtomicBoolean running;
   public EventChannel.EventSink eventSink;
   public MicrophoneRecorder session;
   public Transcriber pipeline;
   public String status;
   public MethodChannel.Result pendingResult;
   /**
    * LevelUpdate compares against this counter; a mismatch marks level updates from an older
    * session as stale.
    */
   public int generation;
   public boolean stopped;

   public SpeechRecorder(MainActivity activity, BinaryMessenger messenger) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      Intrinsics.checkNotNullParameter(messenger, "messenger");
      this.activity = activity;
      // These channel names must match the names used on the Dart side, or calls and events are
      // not delivered.
      this.methodChannel = new MethodChannel(messenger, "com.telegei.app/secretary_r4");
      this.eventChannel = new EventChannel(messenger, "com.telegei.app/secretary_r4/events");
      this.handler = new Handler(Looper.getMainLooper());
      this.executor = Executors.newSingleThreadExecutor();
      this.running = new AtomicBoolean(false);
      this.status = "Тану моделі";
      this.methodChannel.setMethodCallHandler(new CallHandler(this, 14));
      this.eventChannel.setStreamHandler(new EventStreamHandler(this, 10));
   }

   public final void cancel() {
      // Makes callbacks from the running session stale
      ++this.generation;
      MethodChannel.Result pending = this.pendingResult;
      if (pending != null) {
         pending.error("cancelled", "Дыбыс жазу тоқтатылды.", null);
      }

      this.pendingResult = null;
      MicrophoneRecorder session = this.session;
      if (session != null) {
         // Cleared first so that queued LevelUpdates find no session and stop forwarding.
         this.session = null;
         ((AtomicBoolean)session.recordingFlag).set(false);

         try {
            AudioRecord audioRecord = (AudioRecord)session.audioRecord;
            if (audioRecord != null) {
               // AudioRecord.stop throws IllegalStateException if the recorder was never
               // initialized; it is swallowed so cancel still schedules the cleanup.
               audioRecord.stop();
            }
         } catch (IllegalStateException ignored) {
         }

         this.executor.execute(new StopRecordingTask(session, 23));
      }
   }

   public final void start(MethodChannel.Result result) {
      File audioFile = null;
      try {
         // Captured before the session exists, so a later cancel() makes this session's level
         // callbacks stale.
         int generation = this.generation;
         audioFile = File.createTempFile("telegei-speech-", ".wav", this.activity.getCacheDir());
         Intrinsics.checkNotNull(audioFile);
         MicrophoneRecorder session = new MicrophoneRecorder(audioFile, new LevelListener(this, generation));
         session.startRecording();
         // Stored only after startRecording returns, so a failed start leaves the session field
         // unchanged.
         this.session = session;
         this.sendStatus("Дыбыс жазылуда…");
         result.success(null);
      } catch (Exception e) {
         // A session that did not start leaves no file behind in the cache.
         if (audioFile != null) {
            audioFile.delete();
         }
         // The failure reply goes through the main handler rather than straight to result.
         this.handler.post(new ReplyRunnable(result, e, 5));
      }

   }

   public final void sendStatus(String message) {
      Map payload = MapsKt.mapOf(new Pair("event", "status"), new Pair("message", message));
      this.handler.post(new ReplyRunnable(this, payload, 4));
   }
}
