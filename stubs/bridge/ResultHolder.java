// Stand-in for a plugin's holder of a pending call.
package bridge;

import io.flutter.plugin.common.MethodChannel;

public class ResultHolder {
    public final MethodChannel.Result result;

    public ResultHolder(MethodChannel.Result result) {
        this.result = result;
    }
}
