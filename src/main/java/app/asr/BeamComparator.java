/*
 * Ranks beams by the Float that BeamScorer.score returns, calling score afresh for both beams on
 * every comparison.
 */
package app.asr;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

// Orders beams by descending score.
public final class BeamComparator implements Comparator {
   public final BeamScorer scorer;

   public BeamComparator(BeamScorer scorer) {
      this.scorer = scorer;
   }

   @Override
   public final int compare(Object first, Object second) {
      Beam secondBeam = (Beam)second;
      Intrinsics.checkNotNull(secondBeam);
      BeamScorer scorer = this.scorer;
      Float secondScore = scorer.score(secondBeam);
      Beam firstBeam = (Beam)first;
      Intrinsics.checkNotNull(firstBeam);
      // The arguments are swapped so a higher score sorts first; compareValues treats null as
      // lowest, so beams with a null score sort last.
      return ComparisonsKt.compareValues(secondScore, scorer.score(firstBeam));
   }
}
