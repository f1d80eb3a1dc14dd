package com.evsato.webview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** What the page sees: the URLs that the app loads into the WebView as the main thread runs. */
public class Page {
    public static List<String> run(WebView webView) {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastLoadedUrl();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(last)) {
                urls.add(url);
            }
            last = url;
        }
        return urls;
    }
}
