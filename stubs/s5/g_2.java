// Stand-in for kotlin SuspendLambda (l creates, n resumes).
package s5;

public abstract class g_2 implements q5.c_2 {
    public final int arity;
    public final q5.c_2 completion;

    public g_2(int arity, q5.c_2 completion) {
        this.arity = arity;
        this.completion = completion;
    }

    public abstract q5.c_2 l(Object value, q5.c_2 completion);

    public abstract Object n(Object result);
}
