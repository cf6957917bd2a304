// Stand-in for the web-view bridge's channel reply handler.
package webview;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.jvm.functions.Function1;

public class ReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final Function1<Object, Object> callback;
    public final int kind;

    public ReplyHandler(Function1<Object, Object> callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void reply(Object answer) {
        callback.invoke(replies.ReplyAdapter.toResult(answer));
    }
}
