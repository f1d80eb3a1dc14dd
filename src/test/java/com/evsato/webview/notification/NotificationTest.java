/*
 * Runs ZhWebView with a NotificationServer at the notificationServerUrl resource and device key
 * device-1, then delivers GCM messages through ZhGcmService. Status reports and some page calls
 * come from other threads, so the helpers poll: awaitPage drains the main looper until a URL with
 * the prefix shows up, and awaitStatus asks the server for the device's statuses until the
 * expected one is held. Each poll tries up to 100 times with 50 ms between tries, about five
 * seconds.
 */
package com.evsato.webview.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evsato.webview.Page;
import com.evsato.webview.R;
import com.evsato.webview.ZhWebView;
import com.evsato.webview.notification.model.InstanceIDHelper;
import com.evsato.webview.notification.model.UpdateStatusHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import notificationserver.NotificationServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private NotificationServer server;
    private ActivityController<ZhWebView> controller;
    private ZhNotificationJSInterface notificationInterface;

    @Before
    public void start() throws Exception {
        // setup leaves the activity running so page calls and new intents can reach it.
        controller = Robolectric.buildActivity(ZhWebView.class).setup();
        server = new NotificationServer(controller.get().getString(R.string.notificationServerUrl));
        notificationInterface = (ZhNotificationJSInterface) shadowOf(controller.get().getWebView())
                .getJavascriptInterface("ZhNotificationInterface");
        // The key set here is the one awaitStatus sends as deviceKey and reports are filed under.
        notificationInterface.setDeviceKey("device-1");
    }

    @After
    public void stop() {
        // Stops the server opened in start after each test.
        server.stop();
    }

    /** Runs the main thread until the page gets a URL that starts with prefix. */
    private String awaitPage(String prefix) throws InterruptedException {
        for (int wait = 0; wait < 100; wait++) {
            // Each drain returns only URLs loaded during it, so URLs from earlier drains are not
            // checked again.
            for (String url : Page.run(controller.get().getWebView())) {
                if (url.startsWith(prefix)) {
                    return url;
                }
            }
            // Gives other threads time to post their page calls before the next drain.
            Thread.sleep(50);
        }
        throw new AssertionError("The page never got " + prefix);
    }

    /** The status that the notification server holds for the notification, once it is the one expected. */
    private String awaitStatus(String notificationId, String expected) throws Exception {
        // null until the server holds the notification, so the loop starts.
        String held = null;
        // Stops early once the expected status is held.
        for (int wait = 0; wait < 100 && !expected.equals(held); wait++) {
            Thread.sleep(50);
            URL url = new URL(controller.get().getString(R.string.notificationServerUrl) + "?deviceKey=device-1");
            try (InputStream answer = url.openStream()) {
                // The server answers one JSON object of notification id to status; optString gives
                // null while the id is missing.
                held = new JSONObject(new String(answer.readAllBytes(), StandardCharsets.UTF_8)).optString(notificationId, null);
            }
        }
        // Returns the last status held even when it never matched, so the caller's assertEquals
        // shows what the server had.
        return held;
    }

    private List<Notification> deliver(String id, String notification) {
        // The message carries a notification JSON string and a data JSON string, which end up
        // merged into the tap's notificationData.
        Intent message = new Intent().putExtra("from", "123456789012").putExtra("id", id)
                .putExtra("notification", notification).putExtra("data", "{\"order\":7}");
        // startCommand(0, 1) hands the message to the service with flags 0 and start id 1.
        Robolectric.buildService(ZhGcmService.class, message).create().startCommand(0, 1);
        // Returns every notification shown so far, not only the new one.
        return shadowOf((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification deliver(String id) throws Exception {
        // Title, message and an icon named by drawable resource name.
        List<Notification> shown = deliver(id, "{\"title\":\"Order\",\"message\":\"Shipped\",\"icon\":\"ic_launcher\"}");
        // Waits for the RECIEVED report so the message has been handled before the notification
        // list is used.
        assertEquals("RECIEVED", awaitStatus(id, "RECIEVED"));
        // The last notification shown is the one this delivery added.
        return shown.get(shown.size() - 1);
    }

    @Test
    public void getServiceInfoResolvesWithTheSavedTokenAndARefusedSenderRejects() throws Exception {
        notificationInterface.getServiceInfo();
        String prefix = "javascript:window.resolveGetServiceInfoPromise('";
        String url = awaitPage(prefix);
        // The URL ends with the three characters "');", so the substring keeps just the JSON
        // between the quotes.
        JSONObject info = new JSONObject(url.substring(prefix.length(), url.length() - 3));
        assertEquals("gcm", info.getString("name"));
        assertNotNull(InstanceIDHelper.getToken());
        // The first device parameter carries the saved token.
        assertEquals(InstanceIDHelper.getToken(), info.getJSONArray("deviceParams").getJSONObject(0).getString("value"));
        // An invalid sender ends in a rejection with the error text as its argument.
        InstanceIDHelper.createTokenInBackground("not a sender");
        assertEquals("javascript:window.rejectGetServiceInfoPromise('INVALID_SENDER');",
                awaitPage("javascript:window.rejectGetServiceInfoPromise"));
    }

    @Test
    public void setDeviceKeyKeepsItInGcmConfig() {
        // The device key is stored under zhDeviceKey in the gcmConfig preferences.
        assertEquals("device-1", controller.get().getSharedPreferences("gcmConfig", 0).getString("zhDeviceKey", null));
    }

    @Test
    public void messageShowsANotificationAndAMalformedOneShowsNothing() throws Exception {
        Notification notification = deliver("n1");
        assertEquals("Order", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Shipped", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The icon name "ic_launcher" is turned into the drawable resource of that name.
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // Tapping opens ZhWebView; dismissing sends the delete receiver a broadcast.
        assertEquals(ZhWebView.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(DeleteNotificationReciever.class.getName(), shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName());
        // A notification without a message shows nothing, so n1 stays the only one.
        assertEquals(1, deliver("n2", "{\"title\":\"No message\",\"icon\":\"ic_launcher\"}").size());
    }

    @Test
    public void aMessageKeepsTheTapDataOfNotificationsShownBeforeARestart() throws Exception {
        // Taps of notifications that an earlier process showed, under its request codes from zero on
        List<PendingIntent> earlier = new ArrayList<>();
        // A PendingIntent matches an earlier one with the same request code and an equal intent,
        // extras aside, and FLAG_UPDATE_CURRENT would then replace the earlier extras.
        for (int code = 0; code < 100; code++) {
            Intent tap = new Intent(controller.get(), ZhWebView.class).putExtra("notificationData", "{}");
            earlier.add(PendingIntent.getActivity(controller.get(), code, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        }
        deliver("n5");
        // Each earlier tap must still carry its own data, so the new notification's PendingIntent
        // matched none of them.
        for (PendingIntent tap : earlier) {
            assertEquals("{}", shadowOf(tap).getSavedIntent().getStringExtra("notificationData"));
        }
    }

    @Test
    public void tapReportsReadAndGivesTheRunningPageTheClick() throws Exception {
        Intent tap = shadowOf(deliver("n3").contentIntent).getSavedIntent();
        // notificationData holds the notification id and the data fields of the message, here
        // order 7.
        JSONObject data = new JSONObject(tap.getStringExtra("notificationData"));
        assertEquals("n3", data.getString("notificationId"));
        assertEquals(7, data.getInt("order"));
        // Delivers the tap to the running activity, which hands the click to the page and reports
        // READ.
        controller.newIntent(tap);
        assertEquals("javascript:window.triggerNotificationClick(" + JSONObject.quote(data.toString()) + ")",
                awaitPage("javascript:window.triggerNotificationClick"));
        assertEquals("READ", awaitStatus("n3", "READ"));
    }

    @Test
    public void dismissReportsDeletedAndAnIntentWithoutIdIsIgnored() throws Exception {
        // Dismissing the notification sends the delete broadcast.
        deliver("n4").deleteIntent.send();
        // Runs the main looper so the receiver gets the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DELETED", awaitStatus("n4", "DELETED"));
        DeleteNotificationReciever receiver = new DeleteNotificationReciever();
        // Any report from the receiver fails the test, so an intent without an id must send none.
        receiver.updateStatusHelper = new UpdateStatusHelper() {
            @Override
            public void updateNotificationStatus(String notificationId, String status) {
                fail("Reported " + status + " without an id");
            }
        };
        receiver.onReceive(controller.get(), new Intent());
    }
}
