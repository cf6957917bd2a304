// Stand-in for the web-view bridge's SSL error type.
package j5;

public enum H_2 {
    DATE_INVALID, EXPIRED, ID_MISMATCH, INVALID, NOT_YET_VALID, UNTRUSTED, UNKNOWN
}
