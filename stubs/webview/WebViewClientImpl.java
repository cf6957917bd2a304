// Stand-in for the web-view bridge's WebViewClient.
package webview;

public class WebViewClientImpl {
    public final WebViewClientApi api;

    public WebViewClientImpl(WebViewClientApi api) {
        this.api = api;
    }
}
