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

/**
 * Holds one recording session at a time and reports its status and levels through the channels.
 */
public final class SpeechRecorder {
   public final Activity activity;
   public final S4.q_2 methodChannel;
   public final Z1.m_2 eventChannel;
   public final Handler handler;
   public final ExecutorService executor;
   public final AtomicBoolean running;
   public S4.h_2 eventSink;
   public MicrophoneRecorder session;
   public Transcriber pipeline;
   public String status;
   public R4.i_2 pendingResult;
   public int generation;
   public boolean stopped;

   public SpeechRecorder(MainActivity activity, B0.d_2 messenger) {
      A5.h_2.e(activity, "activity");
      A5.h_2.e(messenger, "messenger");
      this.activity = activity;
      this.methodChannel = new S4.q_2(messenger, "com.telegei.app/secretary_r4");
      this.eventChannel = new Z1.m_2(messenger, "com.telegei.app/secretary_r4/events");
      // Status and level events are posted here, so they reach the sink on the main thread.
      this.handler = new Handler(Looper.getMainLooper());
      // A single thread, so stop tasks run in the order cancel() submits them.
      this.executor = Executors.newSingleThreadExecutor();
      this.running = new AtomicBoolean(false);
      this.status = "Тану моделі";
      this.methodChannel.b(new CallHandler(this, 14));
      this.eventChannel.y(new EventStreamHandler(this, 10));
   }

   public final void cancel() {
      // Makes callbacks from the running session stale
      ++this.generation;
      R4.i_2 pending = this.pendingResult;
      if (pending != null) {
         // The pending call gets a "cancelled" error before it is dropped.
         pending.b("cancelled", "Дыбыс жазу тоқтатылды.", null);
      }

      this.pendingResult = null;
      MicrophoneRecorder session = this.session;
      if (session != null) {
         // Cleared before stopping, so level updates already queued see no session and are
         // dropped.
         this.session = null;
         ((AtomicBoolean)session.recordingFlag).set(false);

         // AudioRecord.stop throws IllegalStateException when the recorder is not initialised.
         // Ignoring it still lets the stop task below be scheduled.
         try {
            AudioRecord audioRecord = (AudioRecord)session.audioRecord;
            if (audioRecord != null) {
               audioRecord.stop();
            }
         } catch (IllegalStateException ignored) {
         }

         // The rest of the teardown runs on the executor, off the main thread.
         this.executor.execute(new StopRecordingTask(session, 23));
      }
   }

   public final void start(R4.i_2 result) {
      try {
         // Captured before the session exists, so any later cancel() makes this session's level
         // readings stale.
         int generation = this.generation;
         File audioFile = File.createTempFile("telegei-speech-", ".wav", this.activity.getCacheDir());
         A5.h_2.b(audioFile);
         MicrophoneRecorder session = new MicrophoneRecorder(audioFile, new LevelListener(this, generation));
         session.startRecording();
         // Stored only after startRecording returns. If it throws, the session field is untouched
         // and the error reaches result through the handler.
         this.session = session;
         this.sendStatus("Дыбыс жазылуда…");
         result.a(null);
      } catch (Exception e) {
         this.handler.post(new ReplyRunnable(result, e, 5));
      }

   }

   public final void sendStatus(String message) {
      Map payload = n5.r_2.O(new m5.c_2("event", "status"), new m5.c_2("message", message));
      this.handler.post(new ReplyRunnable(this, payload, 4));
   }
}
