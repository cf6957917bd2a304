/*
 * Implements two unrelated Kotlin lambdas, chosen by kind. Kind 0 maps a time value through a list
 * of TimelineSegment records. It stretches positions that fall inside a segment and shifts
 * positions that fall outside one. Any other kind takes a G_2 value and either passes its
 * throwable to B4.c_2.l or settles the JsPromptResult held in extra.
 */
package video.dub;

import sorting.TimelineComparator;

import android.webkit.JsPromptResult;

import j5.G_2;
import j5.M;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class RemapFunction implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public RemapFunction(Object owner, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                // Maps a source position onto the output timeline using the sorted segments.
                List segments = (List) this.extra;
                // The input is divided by 1000 to match the segment fields, and the result is
                // multiplied back by 1000 on return.
                double position = ((Long) obj).longValue() / 1000.0d;
                // Segments are walked in the order TimelineComparator(2) gives; if the list is
                // empty, CollectionsKt.last below throws NoSuchElementException.
                List sorted = CollectionsKt.sortedWith(segments, new TimelineComparator(2));
                Iterator it = sorted.iterator();
                while (true) {
                    double offset;
                    if (it.hasNext()) {
                        TimelineSegment segment = (TimelineSegment) it.next();
                        long sourceStart = segment.sourceStartMs;
                        long outputStart = segment.outputStartMs;
                        // A position before this segment's start, not covered by an earlier one,
                        // takes this segment's shift; e.g. source start 1000 and output start 500
                        // move 400 to -100.
                        if (position < sourceStart) {
                            offset = outputStart - sourceStart;
                        } else {
                            long sourceEnd = segment.sourceEndMs;
                            if (!(position <= sourceEnd)) {
                                continue;
                            }
                            // Lengths are held to at least 1 to avoid division by zero; e.g.
                            // source 1000..3000 onto output 500..4500 maps 2000 to 500 + 0.5 *
                            // 4000 = 2500.
                            long sourceLength = Math.max(1L, sourceEnd - sourceStart);
                            long outputLength = Math.max(1L, segment.outputEndMs - outputStart);
                            double fraction = (position - segment.sourceStartMs) / sourceLength;
                            offset = outputStart;
                            position = fraction * outputLength;
                        }
                    } else {
                        // Past every segment the last segment's end shift applies; with the
                        // segment above, 4000 becomes 4000 + 1500 = 5500.
                        TimelineSegment lastSegment = (TimelineSegment) CollectionsKt.last(sorted);
                        offset = lastSegment.outputEndMs - lastSegment.sourceEndMs;
                    }
                    // The cast to long truncates toward zero.
                    return Long.valueOf((long) ((position + offset) * 1000.0d));
                }
            }
            default: {
                G_2 result = (G_2) obj;
                // When d is set, the throwable in c is passed to the static l on B4.c_2, and
                // requireNonNull fails first if c is null.
                if (result.d) {
                    B4.c_2 handler = ((M) this.owner).b.a;
                    Throwable error = result.c;
                    Objects.requireNonNull(error);
                    handler.getClass();
                    B4.c_2.l(error);
                } else {
                    // Otherwise a non-null string in b confirms the prompt with that text and a
                    // null cancels it, so the prompt is settled either way.
                    String value = (String) result.b;
                    if (value != null) {
                        ((JsPromptResult) this.extra).confirm(value);
                    } else {
                        ((JsPromptResult) this.extra).cancel();
                    }
                }
                return null;
            }
        }
    }
}
