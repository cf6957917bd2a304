package video.dub;

import R4.i_2;

/**
 * When run, passes the stored value, boxed as a Long, to listener.a.
 */
public final class ValueNotifyTask implements Runnable {
    public final i_2 listener;
    public final long value;

    public ValueNotifyTask(i_2 listener, long value) {
        this.listener = listener;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Long boxedValue = Long.valueOf(this.value);
        this.listener.a(boxedValue);
    }
}
