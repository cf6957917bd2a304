// Stand-in for kotlin's string-building helpers.
package unnamed;

public final class d_2 {
    public static String j(String a, int b, String c) {
        return a + b + c;
    }

    public static String k(String a, int b, String c, int d, String e) {
        return a + b + c + d + e;
    }
}
