// Stand-in for the work scheduler's clock.
package work;

public class SystemClock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
