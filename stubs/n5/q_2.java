// Stand-in for kotlin IndexedValue (index a, value b).
package n5;

public final class q_2 {
    public final int a;
    public final Object b;

    public q_2(int a, Object b) {
        this.a = a;
        this.b = b;
    }
}
