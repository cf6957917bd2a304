/*
 * Immutable value that maps one source time range to one output time range, all in milliseconds;
 * equals, hashCode and toString all use the same four bounds, so two segments with equal bounds
 * can stand in for each other as map keys or set members.
 */
package video.dub;

import hashing.HashMixer;

public final class TimelineSegment {

    public final long sourceStartMs;
    public final long sourceEndMs;
    public final long outputStartMs;
    public final long outputEndMs;

    /**
     * There is no range check here: VideoTranslatePlugin only builds segments whose end bounds are
     * greater than their start bounds.
     */
    public TimelineSegment(long sourceStartMs, long sourceEndMs, long outputStartMs, long outputEndMs) {
        this.sourceStartMs = sourceStartMs;
        this.sourceEndMs = sourceEndMs;
        this.outputStartMs = outputStartMs;
        this.outputEndMs = outputEndMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimelineSegment)) {
            return false;
        }
        TimelineSegment timelineSegment = (TimelineSegment) other;
        return this.sourceStartMs == timelineSegment.sourceStartMs && this.sourceEndMs == timelineSegment.sourceEndMs && this.outputStartMs == timelineSegment.outputStartMs && this.outputEndMs == timelineSegment.outputEndMs;
    }

    @Override
    public final int hashCode() {
        // Mixes the bounds in source-start, source-end, output-start, output-end order, which are
        // the same fields equals compares.
        return Long.hashCode(this.outputEndMs) + HashMixer.mix(this.outputStartMs, HashMixer.mix(this.sourceEndMs, Long.hashCode(this.sourceStartMs) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "TimelineSegment(sourceStartMs=" + this.sourceStartMs + ", sourceEndMs=" + this.sourceEndMs + ", outputStartMs=" + this.outputStartMs + ", outputEndMs=" + this.outputEndMs + ")";
    }
}
