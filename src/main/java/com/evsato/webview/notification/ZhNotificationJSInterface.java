/*
 * Bridges the page in ZhWebView and the push registration code. The page asks for service info,
 * InstanceIDHelper fetches a token in the background, and the outcome returns to the page through
 * the resolve or reject methods, which load javascript: URLs into the view.
 */
package com.evsato.webview.notification;

import android.webkit.JavascriptInterface;

import com.evsato.webview.ZhWebView;
import com.evsato.webview.notification.model.InstanceIDHelper;

import java.io.IOException;

public class ZhNotificationJSInterface {
    private ZhWebView mContext;
    public ZhNotificationJSInterface(ZhWebView mContext){
        this.mContext = mContext;
    }

    @JavascriptInterface
    public void getServiceInfo(){
        try {
            // Returns at once; the result reaches the page later through
            // resolveGetServiceInfoPromise or rejectGetServiceInfoPromise.
            InstanceIDHelper.createTokenInBackground(mContext.getSenderId());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setDeviceKey(String key){
        InstanceIDHelper.saveDeviceKey(key);
    }

    @JavascriptInterface
    public void appLoaded(){
        mContext.loadUrl("javascript:window.ZhNativeInterface.appLoaded();", true);
    }

    public void resolveGetServiceInfoPromise(String paramsAsJSON){
        mContext.loadUrl("javascript:window.resolveGetServiceInfoPromise('"+paramsAsJSON+"');", true);
    }

    public void rejectGetServiceInfoPromise(String reason){
        mContext.loadUrl("javascript:window.rejectGetServiceInfoPromise('"+reason+"');", true);
    }
}
