/*
 * Drives ZhWebView under Robolectric and checks it through what the page would see. Each test
 * reaches the app through the JS bridges registered on the WebView, key events or activity results
 * fed with shadowOf(activity).receiveResult, then drains the main looper with Page.run and
 * compares the javascript: URLs loaded into the WebView. launch builds a fresh, fully set up
 * activity before every test and picks up its WebView and native bridge.
 */
package com.evsato.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsato.webview.chrome.ZhWebChromeClient;
import com.evsato.webview.facebook.FacebookJSInterface;
import com.evsato.webview.javascript.ZhJavaScriptInterface;
import com.evsato.webview.location.ZhLocation;
import com.evsato.webview.notification.ZhNotificationJSInterface;
import com.evsato.webview.qrcode.JavaScriptInterface;
import com.evsato.webview.qrcode.ScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZhWebViewTest {
    /**
     * Rebuilt by launch before each test, so no state carries over between tests.
     */
    private ZhWebView activity;
    /**
     * bridge reads this field, so a test that builds another activity must point it at that
     * activity's WebView first.
     */
    private WebView webView;
    private ZhJavaScriptInterface nativeInterface;

    @Before
    public void launch() {
        // setup runs create, start, resume and visible, so the activity is fully running.
        activity = Robolectric.buildActivity(ZhWebView.class).setup().get();
        webView = activity.getWebView();
        nativeInterface = bridge("ZhNativeInterface");
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        // The shadow returns the object registered under that window name; the cast to T is
        // unchecked and fails at the caller's assignment if the type is wrong.
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** The last URL that the page got once the main thread has run. */
    private String page() {
        // Draining first makes sure URLs posted to the main thread have been loaded before the
        // last one is read.
        Page.run(webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Launches twice: the second launch checks that a run where the initialized preference is
     * already set loads the same app URL and queues the flag again.
     */
    @Test
    public void startConfiguresTheWebViewLoadsTheAppAndQueuesTheFlagAtEachLaunch() {
        for (int launch = 0; launch < 2; launch++) {
            ActivityController<ZhWebView> controller = Robolectric.buildActivity(ZhWebView.class).create();
            // Reassigned so that bridge looks at this launch's WebView rather than the one from
            // launch.
            webView = controller.get().getWebView();
            // Read right after create, before the main looper has run, so it is the URL onCreate
            // loads.
            assertEquals(controller.get().getString(R.string.webViewUrl), shadowOf(webView).getLastLoadedUrl());
            WebSettings settings = webView.getSettings();
            assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                    && settings.getDatabaseEnabled() && settings.getAllowFileAccess());
            // File access is on, but file URLs may not read other files or other origins.
            assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
            assertTrue(shadowOf(webView).getWebViewClient() instanceof ZhWebViewClient);
            assertTrue(shadowOf(webView).getWebChromeClient() instanceof ZhWebChromeClient);
            assertTrue(bridge("ZhNotificationInterface") instanceof ZhNotificationJSInterface);
            assertTrue(bridge("QRCodeInterface") instanceof JavaScriptInterface);
            assertTrue(bridge("FacebookInterface") instanceof FacebookJSInterface);
            // The flag is set by the first create, so both launches see true.
            assertTrue(controller.get().getPreferences(Context.MODE_PRIVATE).getBoolean("initialized", false));
            controller.start().resume().visible();
            // Clears URLs queued during start so that only what appLoaded releases is compared
            // next.
            Page.run(webView);
            ((ZhJavaScriptInterface) bridge("ZhNativeInterface")).appLoaded();
            // The flag comes only after appLoaded, and as the sole URL.
            assertEquals(List.of("javascript:window.isAndroidWebView=true;"), Page.run(webView));
            // Tears this launch down before the next one builds its own activity.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Queued commands wait until the native appLoaded and are loaded once each, in the order
     * queued.
     */
    @Test
    public void appLoadedLoadsEachQueuedCommandOnceInOrder() {
        // The notificationData extra queues a triggerNotificationClick call for the page.
        activity = Robolectric.buildActivity(ZhWebView.class,
                new Intent().putExtra("notificationData", "{\"notificationId\":\"n1\"}")).setup().get();
        webView = activity.getWebView();
        Page.run(webView);
        ZhNotificationJSInterface notificationInterface = bridge("ZhNotificationInterface");
        // The notification bridge's appLoaded does not release the queue; it only asks the page to
        // call the native appLoaded.
        notificationInterface.appLoaded();
        assertEquals(List.of("javascript:window.ZhNativeInterface.appLoaded();"), Page.run(webView));
        ((ZhJavaScriptInterface) bridge("ZhNativeInterface")).appLoaded();
        // The queued data comes back JSON-quoted, so {"notificationId":"n1"} arrives as one JS
        // string, followed by the flag.
        assertEquals(List.of("javascript:window.triggerNotificationClick(\"{\\\"notificationId\\\":\\\"n1\\\"}\")",
                "javascript:window.isAndroidWebView=true;"), Page.run(webView));
        ((ZhJavaScriptInterface) bridge("ZhNativeInterface")).appLoaded();
        // A second appLoaded finds the queue empty and loads nothing.
        assertEquals(List.of(), Page.run(webView));
    }

    @Test
    public void backAndMenuKeysGoToThePageAndOtherKeysToAndroid() {
        // Back goes to the page's __back__ handler instead of closing the activity.
        activity.onBackPressed();
        assertEquals("javascript:window.__back__();", page());
        // true means the key was consumed; the page's hardware menu handler gets it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("javascript:window.__menuClickHardware__();", page());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:window.__back__();", page());
        // Any other key returns false and is left to Android.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void keyboardStateFollowsTheVisibleFrame() {
        // The keyboard state is judged by comparing the root view's height with the visible
        // display frame.
        View root = webView.getRootView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // A root twice the visible height, as when a keyboard covers part of the window, reads as
        // keyboard shown.
        root.layout(0, 0, frame.right, frame.bottom * 2);
        // The global layout listener runs only when this event is dispatched.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript: window.__changeKeyboardState__(true);", page());
        // Root height equal to the visible frame reads as keyboard hidden.
        root.layout(0, 0, frame.right, frame.bottom);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript: window.__changeKeyboardState__(false);", page());
    }

    @Test
    public void sqlRunsOnTheAppDatabaseAndRejectedSqlGivesNoRows() {
        // Statements that return no rows give an empty array, whether they succeed or not.
        assertEquals(0, nativeInterface.execute("CREATE TABLE item (id INTEGER, price REAL, name TEXT, note TEXT)").length());
        assertEquals(0, nativeInterface.execute("INSERT INTO item VALUES (1, 2.5, 'pen', NULL)").length());
        // SQLite rejects the unknown table; execute logs it and returns an empty array rather than
        // throwing.
        assertEquals(0, nativeInterface.execute("SELECT * FROM missing").length());
        // Each column keeps its SQLite type: INTEGER as a long, REAL as a double, TEXT as a string
        // and NULL as JSON null.
        assertEquals("[{\"id\":1,\"price\":2.5,\"name\":\"pen\",\"note\":null}]",
                nativeInterface.execute("SELECT * FROM item").toString());
    }

    @Test
    public void capturedPhotoReachesThePageAndACancelledOneSendsNothing() {
        ValueCallback<Uri> upload = value -> { };
        ((ZhWebChromeClient) shadowOf(webView).getWebChromeClient()).openFileChooser(upload, "image/*", "camera");
        assertEquals(upload, activity.getUploadMessage());
        // callFileChooser starts a second camera intent, so two are pending.
        nativeInterface.callFileChooser();
        // Both started intents must be the camera capture under FILECHOOSER_RESULTCODE.
        for (int capture = 0; capture < 2; capture++) {
            IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            assertEquals(ZhWebView.FILECHOOSER_RESULTCODE, camera.requestCode);
        }
        String before = page();
        // A cancelled capture leaves the last URL as it was.
        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertEquals(before, page());
        // The camera returns its thumbnail as a Bitmap in the "data" extra; 8 by 8 keeps it small.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, photo);
        String url = page();
        // Only base64 characters may appear between the quotes, so any line break or other
        // character in the encoding fails the match.
        assertTrue(url, url.matches("javascript:window.__uploadedFile__\\('[A-Za-z0-9+/=]+'\\);"));
    }

    @Test
    public void redirectLoadsThePath() {
        // The given URL is loaded as it is, fragment included.
        nativeInterface.redirect("http://127.0.0.1:8080/#/orders");
        assertEquals("http://127.0.0.1:8080/#/orders", page());
    }

    @Test
    public void scannedQrCodeReachesThePageAndLeavingTheScannerCancels() throws Exception {
        // "ZH-42" is scanned from a generated frame; null means the user leaves the scanner with
        // back.
        for (String text : new String[] {"ZH-42", null}) {
            ((JavaScriptInterface) bridge("QRCodeInterface")).requestCameraScanner();
            IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ZhWebView.SCANNER_RESULTCODE, scan.requestCode);
            // setup runs onResume, which starts the scanner view's camera.
            ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
            if (text == null) {
                scanner.onBackPressed();
            } else {
                // The scanner view is the only child of the content frame.
                View view = ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
                // The private camera field of the scanner view holds the camera it opened, whose
                // shadow can feed preview frames.
                Camera camera = ReflectionHelpers.getField(view, "camera");
                Camera.Size size = camera.getParameters().getPreviewSize();
                // The code is drawn at the preview's full size so each frame pixel maps to one
                // matrix cell.
                BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
                // A preview frame is width*height luminance bytes followed by half as many chroma
                // bytes; for 640 by 480 that is 307200 plus 153600, 460800 bytes.
                byte[] frame = new byte[size.width * size.height * 3 / 2];
                for (int i = 0; i < size.width * size.height; i++) {
                    // Only the luminance plane is filled: a dark module becomes 0, a light one
                    // 255; the chroma bytes stay zero.
                    frame[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 255;
                }
                // ZBar decodes the frame and handleResult sets RESULT_OK and finishes the scanner.
                shadowOf(camera).invokePreviewCallback(frame);
            }
            assertTrue(scanner.isFinishing());
            // Hands the scanner's result back to the main activity as Android would when the
            // scanner closes.
            shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            // A code reaches the page JSON-quoted; back gives the cancel call with no argument.
            assertEquals(text == null ? "javascript:window.onQRCodeResultCancel();" : "javascript:window.onQRCodeResult(\"ZH-42\");", page());
        }
    }

    @Test
    public void readCodeScansThroughTheZxingAppOrShowsAToastAndTheStorePage() {
        // The first scan goes through the ZXing app's SCAN action, before activity checking is
        // turned on.
        nativeInterface.readCode();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The result comes back in SCAN_RESULT, as ScannerActivity also returns it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ZH-7"));
        assertEquals("javascript:window.onQRCodeResult(\"ZH-7\");", page());
        // From here starting an activity that nothing resolves throws, so the ZXing intent can no
        // longer start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "Store";
        // Only the store search intent resolves, which lets that fallback start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        nativeInterface.readCode();
        // The failed start shows a toast before opening the store page.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void locationIsOffInThisBuild() {
        // Both availability checks answer false for GPS, and watchPosition returns -1 instead of a
        // watch id.
        assertFalse(nativeInterface.isAvailableProvider(LocationManager.GPS_PROVIDER));
        assertFalse(nativeInterface.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertEquals(-1, nativeInterface.watchPosition(LocationManager.GPS_PROVIDER, "changed", "failed"));
    }

    /**
     * Uses ZhLocation directly, since the native bridge reports location as off.
     */
    @Test
    public void zhLocationSendsEachFixOfAWatchUntilItIsCleared() throws Exception {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Providers are off in the shadow by default; this turns GPS on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ZhLocation location = new ZhLocation(activity);
        assertTrue(location.isAvailableProvider(LocationManager.GPS_PROVIDER));
        int watchId = location.addWatch(LocationManager.GPS_PROVIDER);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        // The listener posts to the main looper, so page drains it before the URL is read.
        shadowOf(locationManager).simulateLocation(fix);
        // Only the start of the position JSON is checked; it leads with the latitude.
        assertTrue(page().startsWith("javascript:window.onPositionChanged(" + watchId + ",{\"latitude\":-23.5,"));
        location.clearWatch(watchId);
        // After clearWatch a new location loads nothing at all.
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(), Page.run(webView));
    }

    @Test
    public void facebookLoginAsksForProfileAndEmailAndAnswersThePage() {
        ((FacebookJSInterface) bridge("FacebookInterface")).startFacebook();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Login asks exactly for these two permissions, in this order.
        assertEquals(List.of("public_profile", "email"), login.intent.getStringArrayListExtra("permissions"));
        // The token returned under "access_token" must reach the page JSON-quoted.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "token-1"));
        assertEquals("javascript:window.onFacebookResult(\"token-1\");", page());
        // A cancelled login gives the cancel call with no argument.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:window.onFacebookResultCancel();", page());
    }

    @Test
    public void closeAppFinishesTheActivity() {
        // closeApp finishes the activity instead of only leaving the page.
        nativeInterface.closeApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinksLoadInTheWebViewOthersOutsideAndSslErrorsAreCancelledUnlessAccepted() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link on the app's own host returns true and is loaded in the WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/other"));
        assertEquals("http://127.0.0.1:8080/other", page());
        // A link to another host also returns true but is not loaded; the last URL stays the
        // app's.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertEquals("http://127.0.0.1:8080/other", page());
        // Instead it is opened through an ACTION_VIEW style activity carrying the URL as data.
        assertEquals(Uri.parse("http://example.com/"), shadowOf(activity).getNextStartedActivity().getData());
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // With accept false the handler is cancelled.
        client.onReceivedSslError(webView, handler, null);
        ((ZhWebViewClient) client).accept = true;
        client.onReceivedSslError(webView, handler, null);
        assertEquals(List.of("cancel", "proceed"), answers);
    }
}
