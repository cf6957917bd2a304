/*
 * Checks the message bridge between Dart and the platform web-view code. send installs a
 * CallHandler on the "bridge" channel of a DartExecutor and sends it one message, and each
 * CallHandler's integer picks which operation of its api object answers. A success comes back as a
 * one-element list holding the result, and a refusal as a three-element list starting with the
 * exception's class name. Other tests check that failed replies are logged, that WebViewClientImpl
 * callbacks go out on their own pigeon channels, and how a JavaScript prompt is completed through
 * RemapFunction.
 */
package app;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.channel.CallHandler;
import app.work.scheduling.TaskRunnable2;
import video.dub.RemapFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    final DartExecutor dart = new DartExecutor();
    /**
     * All tests share this table of instances by identifier, read back through
     * instances.instances; the api's registrar is built on it.
     */
    final j5.b_2 instances = new j5.b_2();
    final j5.m_2 api = new j5.m_2(new j5.m_2.Registrar(instances));

    /**
     * Returns answer[0] as soon as dartSend returns, so only a reply given synchronously during
     * the send is seen, and a later one leaves null.
     */
    Object send(Object handler, Object message) {
        new BasicMessageChannel<Object>(dart, "bridge", null, null).setMessageHandler((CallHandler) handler);
        Object[] answer = new Object[1];
        dart.dartSend("bridge", message, reply -> answer[0] = reply);
        return answer[0];
    }

    @Test
    public void newInstancesAreAddedUnderTheirIdentifiersOnce() {
        // Operation 5 adds a new instance under identifier 1, and 6 adds one under 2 with a
        // finalization key. Operation 8 of the other api adds a WebStorage under 3, as the checks
        // below show.
        assertEquals(Collections.singletonList(null), send(new CallHandler(api, 5), Collections.singletonList(1L)));
        assertEquals(Collections.singletonList(null), send(new CallHandler(api, 6), Arrays.asList(2L, "key")));
        assertEquals(Collections.singletonList(null), send(new CallHandler(new j5.f_2(api.a), 8), Collections.singletonList(3L)));
        assertTrue(instances.instances.get(3L) instanceof WebStorage);
        assertEquals("key", ((j5.p_2) instances.instances.get(2L)).finalizationMessageKey);
        // Adding identifier 1 a second time is refused, so each identifier is added once.
        List error = (List) send(new CallHandler(api, 5), Collections.singletonList(1L));
        assertEquals(3, error.size());
        assertEquals("IllegalArgumentException", error.get(0));
    }

    @Test
    public void sslErrorTypesAreMappedAndTheUnknownOneRefused() {
        SslError expired = new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://127.0.0.1/");
        // Operation 7 answers whether the SSL error is of the given type: the expired error
        // matches EXPIRED but not UNTRUSTED, and asking about UNKNOWN is refused with
        // IllegalArgumentException.
        assertEquals(Collections.singletonList(true), send(new CallHandler(api, 7), Arrays.asList(expired, j5.H_2.EXPIRED)));
        assertEquals(Collections.singletonList(false), send(new CallHandler(api, 7), Arrays.asList(expired, j5.H_2.UNTRUSTED)));
        List error = (List) send(new CallHandler(api, 7), Arrays.asList(expired, j5.H_2.UNKNOWN));
        assertEquals("IllegalArgumentException", error.get(0));
    }

    @Test
    public void aFailedRemoveIsLogged() {
        // Worked: the three-element error reply for 5 and the null reply for 7 each log a line
        // starting with Failed, while the one-element success for 6 does not, giving the count of
        // 2.
        new CallHandler(new K3.j_2(5L), 0).reply(Arrays.asList("code", "message", null));
        new CallHandler(new K3.j_2(6L), 0).reply(Collections.singletonList(null));
        new CallHandler(new K3.j_2(7L), 0).reply(null);
        long logged = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").stream().filter(log -> log.msg.startsWith("Failed")).count();
        assertEquals(2L, logged);
    }

    @Test
    public void clientCallbacksAreSentOnTheirChannelsAndTheAnswerHandedOn() {
        webview.WebViewClientImpl client = new webview.WebViewClientImpl(new webview.WebViewClientApi(new webview.WebViewClientApi.Registrar(dart)));
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
        WebResourceResponse response = new WebResourceResponse("text/plain", "utf-8", null);
        Object[] received = new Object[1];
        dart.dartSetMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", (message, reply) -> {
            received[0] = message;
            reply.reply(Collections.emptyList());
        });
        // Operation 7 of TaskRunnable2 sends onReceivedHttpError with client, view, request and
        // response, in that order.
        new TaskRunnable2(client, view, request, response, 7).run();
        assertEquals(Arrays.asList(client, view, request, response), received[0]);
        // An error answer goes to the reply handler too, without escaping the sender.
        dart.dartSetMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", (message, reply) -> {
            received[0] = message;
            reply.reply(Arrays.asList("bad", "no", null));
        });
        Message dontResend = Message.obtain();
        // Operation 4 sends onFormResubmission, with the don't-resend message third in the list.
        new TaskRunnable2(client, view, dontResend, Message.obtain(), 4).run();
        assertSame(dontResend, ((List) received[0]).get(2));
    }

    @Test
    public void aPromptIsConfirmedCancelledOrFailed() {
        Object[] completed = new Object[1];
        // A proxy of JsResult's nested receiver interface records the first argument of each call,
        // which is the result being completed.
        Object receiver = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{JsResult.class.getDeclaredClasses()[0]},
                (proxy, method, args) -> completed[0] = args[0]);
        JsPromptResult prompt = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(JsResult.class.getDeclaredClasses()[0], receiver));
        // With 1 as its last argument, RemapFunction completes the prompt from the answer, and the
        // text "typed" confirms it with that text.
        new RemapFunction(null, prompt, 1).invoke(new j5.G_2("typed", null, false));
        assertSame(prompt, completed[0]);
        assertEquals("typed", ReflectionHelpers.callInstanceMethod(prompt, "getStringResult"));
        JsPromptResult cancelled = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(JsResult.class.getDeclaredClasses()[0], receiver));
        // A null text cancels the prompt instead, so getResult is false.
        new RemapFunction(null, cancelled, 1).invoke(new j5.G_2(null, null, false));
        assertEquals(false, ReflectionHelpers.callInstanceMethod(cancelled, "getResult"));
        j5.M chrome = new j5.M(new j5.M.Api(new B4.c_2()));
        // With a chrome api given and an answer carrying an exception, invoke returns null rather
        // than throwing.
        assertEquals(null, new RemapFunction(chrome, cancelled, 1).invoke(new j5.G_2(null, new IllegalStateException("x"), true)));
    }
}
