// Stand-in for a library unit of work that returns a value.
package x2;

public interface b_2 {
    Object e();
}
