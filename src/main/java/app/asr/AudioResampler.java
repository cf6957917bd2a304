/*
 * Converts a stream of float samples at any input rate to 16 kHz and hands each new batch of
 * output to the sink as a float[]. Callers push() input as it arrives, and push appends it to a
 * sliding buffer and calls resample(false). That call emits only the outputs whose 48-tap window
 * lies inside the input seen so far. A final resample(true) emits the rest up to the rounded 16
 * kHz length. Absolute counters for input, output and buffer start map buffer indexes to stream
 * positions.
 */
package app.asr;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class AudioResampler {
   public final int sampleRate;
   public final Function1 sink;
   public float[] buffer;
   /**
    * Absolute stream index of buffer[0], so a buffer index is the stream index minus bufferStart.
    */
   public long bufferStart;
   public long inputCount;
   public long outputCount;
   /**
    * Normalized low-pass cutoff: 0.94 times the lower of the two Nyquist rates, for example 0.94 /
    * 3 ≈ 0.313 for 48 kHz input, and 0.94 for any rate at or below 16 kHz.
    */
   public final double cutoff;

   public AudioResampler(int sampleRate, Function1 sink) {
      this.sampleRate = sampleRate;
      this.sink = sink;
      this.buffer = new float[0];
      this.cutoff = 0.94D * Math.min(1.0D, 16000.0D / (double)sampleRate);
   }

   // Windowed-sinc conversion to 16 kHz; without flush it stops where the kernel would reach past the input seen so far.
   public final void resample(boolean flush) {
      ArrayList<Float> output = new ArrayList<>();
      int sampleRate = this.sampleRate;
      // Total outputs owed so far; for example 4800 inputs at 48 kHz give round(1600.0) = 1600.
      long targetCount = Math.round(this.inputCount * 16000.0D / sampleRate);

      while (this.outputCount < targetCount) {
         double center = this.outputCount * sampleRate / 16000.0D;
         // For example, at 48 kHz output 10 centres on input 30.0 and waits until inputCount
         // exceeds 54.
         if (!flush && (long)center + 24L >= this.inputCount) {
            break;
         }

         long floor = (long)Math.floor(center);
         long first = floor - 24L + 1L;
         long last = floor + 24L;
         double sum = 0.0D;
         double weightSum = 0.0D;

         for (long from = first; from <= last; ++from) {
            double distance = center - (double)from;
            if (Math.abs(distance) >= 24.0D) {
               continue;
            }

            double kernel;
            if (Math.abs(distance) < 1.0E-12D) {
               kernel = this.cutoff;
            } else {
               kernel = Math.sin(this.cutoff * 3.141592653589793D * distance) / (3.141592653589793D * distance);
            }

            // A Hann window over ±24 samples times the sinc; dividing by weightSum below gives
            // unit gain, so a constant input comes out unchanged.
            double weight = (0.5D + 0.5D * Math.cos(3.141592653589793D * distance / 24.0D)) * kernel;
            // Clamping repeats the first or last input sample past the stream edges, which is how
            // flush fills the missing tail; the require fails if needed input was already dropped
            // from the buffer.
            long index = RangesKt.coerceIn(from, 0L, this.inputCount - 1L) - this.bufferStart;
            if (!(0L <= index && index < (long)this.buffer.length)) {
               throw new IllegalArgumentException("Failed requirement.");
            }

            sum += (double)this.buffer[(int)index] * weight;
            weightSum += weight;
         }

         output.add((float)(sum / weightSum));
         ++this.outputCount;
      }

      if (!output.isEmpty()) {
         float[] samples = new float[output.size()];
         for (int i = 0; i < output.size(); ++i) {
            samples[i] = output.get(i);
         }
         this.sink.invoke(samples);
      }

      // Drop buffered input that no later output sample can reach
      long keepFrom = Math.max(0L, (long)Math.floor(this.outputCount * sampleRate / 16000.0D) - 24L);
      // For example, after 1600 outputs at 48 kHz keepFrom = 4800 - 24 = 4776, and the next window
      // starts at 4800 - 23 = 4777.
      long drop = Math.min(keepFrom, this.inputCount) - this.bufferStart;
      if (drop > 0L) {
         this.buffer = ArraysKt.copyOfRange(this.buffer, (int)drop, this.buffer.length);
         this.bufferStart += drop;
      }
   }

   public final void push(float[] samples) {
      this.inputCount += (long)samples.length;
      // At 16 kHz the input passes straight through. The buffer stays empty, and the output count
      // and buffer start move with inputCount, so a later flush owes nothing.
      if (this.sampleRate == 16000) {
         this.outputCount = this.inputCount;
         this.bufferStart = this.inputCount;
         this.sink.invoke(samples);
         return;
      }

      // Appends the new block to the retained tail, then emits whatever output that input now
      // allows.
      int length = this.buffer.length;
      float[] joined = Arrays.copyOf(this.buffer, length + samples.length);
      System.arraycopy(samples, 0, joined, length, samples.length);
      Intrinsics.checkNotNull(joined);
      this.buffer = joined;
      this.resample(false);
   }
}
