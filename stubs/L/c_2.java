// Stand-in for the preferences store's corruption handler.
package L;

public interface c_2 {
}
