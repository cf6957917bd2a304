package app.asr;

import java.util.Comparator;

// Orders beams by descending score.
public final class BeamComparator implements Comparator {
   public final BeamScorer scorer;

   public BeamComparator(BeamScorer scorer) {
      this.scorer = scorer;
   }

   @Override
   public final int compare(Object first, Object second) {
      // The second beam's score is the first operand, which gives the descending order. Both beams
      // are rescored on every comparison, and non-Beam arguments throw ClassCastException.
      Beam secondBeam = (Beam)second;
      A5.h_2.b(secondBeam);
      BeamScorer scorer = this.scorer;
      Float secondScore = scorer.score(secondBeam);
      Beam firstBeam = (Beam)first;
      A5.h_2.b(firstBeam);
      return android.support.v4.media.session.m_2.b(secondScore, scorer.score(firstBeam));
   }
}
