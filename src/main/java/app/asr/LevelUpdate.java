package app.asr;

/**
 * Delivers one level reading to the event sink on the main-looper handler.
 */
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
      // The reading is dropped if cancel() bumped the generation since it was taken, if the
      // session is gone, if recording has stopped, or if no sink is set.
      if (recorder.generation == this.generation && recorder.session != null && !recorder.stopped) {
         S4.h_2 sink = recorder.eventSink;
         if (sink != null) {
            sink.a(n5.r_2.O(new m5.c_2[]{new m5.c_2("event", "level"), new m5.c_2("rms", this.rms), new m5.c_2("seconds", this.seconds)}));
         }
      }

   }
}
