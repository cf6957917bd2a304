// Stand-in for the web-view bridge's channel reply adapter.
package replies;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands a channel answer to the callback as a kotlin Result: a list of more than one item is an
 * error, any other list a success, and a non-list answer a channel error.
 */
public class ReplyAdapter implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    public final Function1<Object, Object> callback;

    public ReplyAdapter(int kind, Function1<Object, Object> callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void reply(Object answer) {
        callback.invoke(toResult(answer));
    }

    public static Object toResult(Object answer) {
        if (!(answer instanceof List)) {
            return ResultKt.createFailure(new j5.a_2("channel-error", "Unable to establish connection on channel.", ""));
        }
        List list = (List) answer;
        if (list.size() > 1) {
            return ResultKt.createFailure(new j5.a_2((String) list.get(0), (String) list.get(1), list.get(2)));
        }
        return Unit.INSTANCE;
    }
}
