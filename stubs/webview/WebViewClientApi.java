// Stand-in for the web-view bridge's WebViewClient API with its registrar.
package webview;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public class WebViewClientApi {
    public final Registrar registrar;

    public WebViewClientApi(Registrar registrar) {
        this.registrar = registrar;
    }

    public static class Registrar {
        public final BinaryMessenger messenger;

        public Registrar(BinaryMessenger messenger) {
            this.messenger = messenger;
        }

        /**
         * This codec defines no encoding, unlike the bridge's, which serializes messages.
         */
        public MessageCodec<Object> getCodec() {
            return new MessageCodec<Object>() {
            };
        }
    }
}
