/*
 * Boots the app under Robolectric and prints what it did. main runs this class through JUnit, so
 * the runner sets up the Android environment, then prints each failure's trace and exits with 0
 * only on success. start opens the notification server at the notificationServerUrl resource,
 * creates the launcher activity from the manifest, prints the first URL and the registered JS
 * bridges, then calls appLoaded and prints the URLs the page receives after it.
 */
package com.evsato.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evsato.webview.javascript.ZhJavaScriptInterface;

import java.util.Map;

import notificationserver.NotificationServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as Android: runs the notification server stand-in, launches the
 * manifest's MAIN/LAUNCHER activity and prints what the app did. Not a test: run it with mvn exec:java.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Running through JUnitCore is what lets the RobolectricTestRunner build the Android
        // environment for start.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        NotificationServer server = new NotificationServer(application.getString(R.string.notificationServerUrl));
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The activity class is looked up by name from the launch intent, so whichever activity
        // the manifest marks MAIN/LAUNCHER is built; only create runs here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).create();
        // The cast fails if the launcher activity is not a ZhWebView.
        ZhWebView app = (ZhWebView) controller.get();
        System.out.println("Started " + app.getClass().getName());
        // Read after create alone, so it shows the URL that onCreate loaded.
        System.out.println("WebView loaded: " + shadowOf(app.getWebView()).getLastLoadedUrl());
        controller.start().resume().visible();
        // The WebView shadow keeps registered interfaces in a private map keyed by their window
        // name, read here by reflection.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(app.getWebView()), "javascriptInterfaces");
        bridges.forEach((name, bridge) -> System.out.println("Bridge window." + name + ": " + bridge.getClass().getName()));
        ((ZhJavaScriptInterface) bridges.get("ZhNativeInterface")).appLoaded();
        System.out.println("Queued for the page, loaded once it calls appLoaded: " + Page.run(app.getWebView()));
        // Closes the server opened at the start of the run.
        server.stop();
    }
}
