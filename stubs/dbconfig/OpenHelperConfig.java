// Stand-in for the database library's open helper configuration.
package dbconfig;

public class OpenHelperConfig {
    public final Object name;
    public final Object callback;

    public OpenHelperConfig(Object name, Object callback) {
        this.name = name;
        this.callback = callback;
    }
}
