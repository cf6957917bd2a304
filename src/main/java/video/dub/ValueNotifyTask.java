/*
 * Delivers a long as a successful Flutter MethodChannel result when run, boxed to a Long for the
 * channel.
 */
package video.dub;

import io.flutter.plugin.common.MethodChannel;

public final class ValueNotifyTask implements Runnable {
    public final MethodChannel.Result listener;
    public final long value;

    public ValueNotifyTask(MethodChannel.Result listener, long value) {
        this.listener = listener;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Long boxedValue = Long.valueOf(this.value);
        this.listener.success(boxedValue);
    }
}
