/*
 * Immutable key of three ints whose equality and hash use all three fields, so equal triples reach
 * the same hash-table entry.
 */
package app.asr;

/** The grams table's key (a, b, c); bigrams use a = 0. */
public final class TrigramKey {
    public final int first;
    public final int second;
    public final int third;

    public TrigramKey(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TrigramKey)) {
            return false;
        }
        TrigramKey key = (TrigramKey) other;
        return first == key.first && second == key.second && third == key.third;
    }

    @Override
    public int hashCode() {
        // For example, (1, 2, 3) hashes to (31 + 2) * 31 + 3 = 1026.
        return (first * 31 + second) * 31 + third;
    }
}
