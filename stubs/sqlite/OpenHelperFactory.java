// Stand-in for the database library's open helper factory.
package sqlite;

public interface OpenHelperFactory {
    OpenHelper create(dbconfig.OpenHelperConfig configuration);
}
