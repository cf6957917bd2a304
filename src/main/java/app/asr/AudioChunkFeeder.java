package app.asr;

import A5.o_2;
import A5.p_2;
import A5.q_2;
import A5.r_2;

import java.util.ArrayList;
import java.util.Arrays;

/** Келген үлгілерді буферге жинап, 480000 үлгілік бөліктермен декодерге береді. */
public final class AudioChunkFeeder implements z5.l_2 {
    public final B4.a_2 gate;
    public final q_2 sampleCounter;
    public final r_2 audioBuffer;
    public final Transcriber chunkDecoder;
    public final p_2 sinkA;
    public final p_2 sinkB;
    public final ArrayList history;
    public final BeamScorer context;
    public final p_2 reserved;
    public final I5.f_2 features;
    public final o_2 output;

    public AudioChunkFeeder(B4.a_2 gate, q_2 sampleCounter, r_2 audioBuffer, Transcriber chunkDecoder, p_2 sinkA, p_2 sinkB, ArrayList history, BeamScorer context, p_2 reserved, I5.f_2 features, o_2 output) {
        this.gate = (gate);
        this.sampleCounter = (sampleCounter);
        this.audioBuffer = (audioBuffer);
        this.chunkDecoder = (chunkDecoder);
        this.sinkA = (sinkA);
        this.sinkB = (sinkB);
        this.history = (history);
        this.context = (context);
        this.reserved = (reserved);
        this.features = (features);
        this.output = (output);
    }

    @Override
    public final Object a(Object obj) {
        float[] samples = (float[]) obj;
        A5.h_2.e(samples, "samples");
        if ((Boolean) gate.b()) {
            throw new IllegalStateException("Тану тоқтатылды.");
        }
        // This counts every sample received, including samples still waiting in the buffer.
        sampleCounter.s += (long) samples.length;
        float[] buffered = (float[]) audioBuffer.s;
        A5.h_2.e(buffered, "<this>");
        float[] grown = Arrays.copyOf(buffered, buffered.length + samples.length);
        System.arraycopy(samples, 0, grown, buffered.length, samples.length);
        audioBuffer.s = grown;
        while (true) {
            float[] pending = (float[]) audioBuffer.s;
            if (pending.length <= 480000) {
                return m5.h_2.a;
            }
            float[] chunk = n5.e_2.S(pending, 0, 480000);
            Transcriber.decodeChunk(gate, chunkDecoder, sinkA, sinkB, history, context, reserved, features, output, chunk, false);
            // Бөліктің соңғы бөлігі келесі бөлікпен қабаттасу үшін қалдырылады
            float[] rest = (float[]) audioBuffer.s;
            // Keeping from 417920 retains the last 62080 samples of the chunk. A 500000-sample
            // buffer leaves 82080 after one pass.
            audioBuffer.s = n5.e_2.S(rest, 417920, rest.length);
        }
    }
}
