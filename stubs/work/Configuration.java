// Stand-in for the work scheduler's configuration.
package work;

public class Configuration {
    public final Object clock;
    public final int maxSchedulerLimit;

    public Configuration(Object clock, int maxSchedulerLimit) {
        this.clock = clock;
        this.maxSchedulerLimit = maxSchedulerLimit;
    }
}
