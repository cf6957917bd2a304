/*
 * Runs on the handler's thread and forwards one level reading to the Flutter event sink as a map
 * with event, rms and seconds keys.
 */
package app.asr;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class LevelUpdate implements Runnable {
   public final SpeechRecorder recorder;
   public final int generation;
   public final double rms;
   public final double seconds;

   public LevelUpdate(SpeechRecorder recorder, int generation, double rms, double seconds) {
      this.recorder = recorder;
      this.generation = generation;
      this.rms = rms;
      this.seconds = seconds;
   }

   @Override
   public final void run() {
      SpeechRecorder recorder = this.recorder;
      // Drops the reading if cancel() has raised the generation since the listener was made, if no
      // session is set, or if stopped is true.
      if (recorder.generation == this.generation && recorder.session != null && !recorder.stopped) {
         EventChannel.EventSink sink = recorder.eventSink;
         if (sink != null) {
            sink.success(MapsKt.mapOf(new Pair[]{new Pair("event", "level"), new Pair("rms", this.rms), new Pair("seconds", this.seconds)}));
         }
      }

   }
}
