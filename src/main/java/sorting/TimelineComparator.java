package sorting;

import java.util.Comparator;

import video.dub.TimelineSegment;

/** Orders timeline segments by their source start; kinds 2 and 3 are the same order. */
public final class TimelineComparator implements Comparator<Object> {
    public final int kind;

    public TimelineComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        return Long.compare(((TimelineSegment) first).sourceStartMs, ((TimelineSegment) second).sourceStartMs);
    }
}
