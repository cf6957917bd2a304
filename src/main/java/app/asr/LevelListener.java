/*
 * Receives rms and elapsed-seconds readings as Double objects and posts them to the recorder's
 * main-thread handler as a LevelUpdate stamped with the generation captured at construction.
 */
package app.asr;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LevelListener implements Function2 {
   public final SpeechRecorder recorder;
   public final int generation;

   public LevelListener(SpeechRecorder recorder, int generation) {
      this.recorder = recorder;
      this.generation = generation;
   }

   @Override
   public final Object invoke(Object rms, Object seconds) {
      // An argument that is not a Double fails here with ClassCastException.
      double rmsValue = (Double)rms;
      double secondsValue = (Double)seconds;
      SpeechRecorder recorder = this.recorder;
      recorder.handler.post(new LevelUpdate(recorder, this.generation, rmsValue, secondsValue));
      return Unit.INSTANCE;
   }
}
