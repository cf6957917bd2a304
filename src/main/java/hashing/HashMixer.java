package hashing;

public final class HashMixer {
    /** Adds the value's hash to the running hash, then multiplies by the factor. */
    public static int mix(long value, int hash, int factor) {
        return (hash + Long.hashCode(value)) * factor;
    }
}
