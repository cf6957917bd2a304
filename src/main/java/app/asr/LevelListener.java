package app.asr;

public final class LevelListener implements z5.p_2 {
   public final SpeechRecorder recorder;
   public final int generation;

   public LevelListener(SpeechRecorder recorder, int generation) {
      this.recorder = recorder;
      this.generation = generation;
   }

   /**
    * Both arguments must be Doubles; anything else throws. The reading keeps the generation
    * captured at construction.
    */
   @Override
   public final Object i(Object rms, Object seconds) {
      double rmsValue = (Double)rms;
      double secondsValue = (Double)seconds;
      SpeechRecorder recorder = this.recorder;
      // Posting moves the generation check onto the main-looper handler.
      recorder.handler.post(new LevelUpdate(recorder, this.generation, rmsValue, secondsValue));
      return m5.h_2.a;
   }
}
