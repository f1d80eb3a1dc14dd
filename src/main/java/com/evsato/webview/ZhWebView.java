/*
 * Hosts the hybrid app: one full-screen WebView loads the URL from R.string.webViewUrl, and the
 * activity passes native events into the page by loading javascript: URLs. onCreate sets up the
 * settings, the clients and the two JavaScript bridges before the first load. It then queues
 * commands on the ZhJavaScriptInterface, such as the isAndroidWebView flag and a notification
 * click from a cold start, and these run once the page calls appLoaded. Later notification
 * intents, results from the camera, scanner and Facebook, hardware keys and keyboard changes
 * become calls on window functions of the page. Calls that may come from a bridge thread go
 * through loadUrl with bridgeMode true, which posts them to the WebView.
 */
package com.evsato.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evsato.webview.chrome.ZhWebChromeClient;
import com.evsato.webview.data.ZhDataSource;
import com.evsato.webview.facebook.Facebook;
import com.evsato.webview.javascript.ZhJavaScriptInterface;
import com.evsato.webview.notification.ZhNotificationJSInterface;
import com.evsato.webview.notification.model.InstanceIDHelper;
import com.evsato.webview.notification.model.UpdateStatusHelper;
import com.evsato.webview.qrcode.QRCode;
import com.evsato.webview.util.ZhUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhWebView extends Activity {

	/**
	 * Minimum shrink of the visible frame, in dp, that counts as an open keyboard: 148 on Lollipop
	 * and above, 100 below, scaled by screen density in watchInKeyboardState.
	 */
	public static final int keyboardSizeHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 100 + 48 : 100;

	public static final String TAG = "ZhWebView";
	/**
	 * Request codes for startActivityForResult calls made from the JavaScript bridge;
	 * onActivityResult sends any other code to the Facebook helper.
	 */
	public static final int FILECHOOSER_RESULTCODE = 2;
	public static final int SCANNER_RESULTCODE	   = 3;
	
	private QRCode qrCode;
	private Facebook facebookAPI;
	
	/**
	 * Set once the webview has been configured and loaded.
	 */
	private boolean initialized;

	private WebView webview;
	private ZhDataSource dataSource;
	private ZhJavaScriptInterface zhJavaScriptInterface;
	private ValueCallback<Uri> uploadMessage;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_web_view);

        // isInitialized returns false only when the saved flag is absent, and it saves true at
        // that point; that result is handed to the data source.
        dataSource = new ZhDataSource(this, isInitialized());

        webview = findViewById(R.id.web_view);
        // Must come after findViewById because the cookie setting is applied to this webview
        // instance.
        acceptThirdPartyCookies();
		prepareFacebook();
		prepareQrCode();
        
        // The field starts false in every new instance, so this block runs once per activity
        // instance; the saved preference flag is separate from it.
        if(!initialized) {
            initialized = true;

            // Set user defined WebViewClient which CAN control the webview
            webview.setWebViewClient(new ZhWebViewClient());
            webview.setWebChromeClient(new ZhWebChromeClient(this));

            webview.clearSslPreferences();

            // Remote debugging is turned on only for debuggable builds on KitKat and above.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    (0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) ) ) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Pages loaded from file URLs may not read other files or origins; setUpSettings
                // below does not touch these two flags.
                webview.getSettings().setAllowFileAccessFromFileURLs(false);
                webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }

            setUpSettings();
			
			// Bridges must be added before loadUrl, because added interfaces only show up on the
			// next page load.
			exposeJsInterface();

            // Load the webpage of the hybrid app
            webview.loadUrl(getApplicationContext().getString(
                    R.string.webViewUrl));
            
            // The keyboard watcher is skipped only on API 17, JELLY_BEAN_MR1.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1) {
				watchInKeyboardState();
            }
        }
        
        InstanceIDHelper.setContext(this);
        // Cold start: appIsOpen is false, so a notification click waits in the queue until the
        // page reports it has loaded.
        handleIntent(getIntent(),false);

		// Needs the interface that exposeJsInterface created; the flag reaches the page when it
		// calls appLoaded.
		setWindowFlagIsAndroidWebView();
    }

	/**
	 * Accepts third party cookies in the webview on Lollipop and above.
	 */
	protected void acceptThirdPartyCookies() {
		CookieManager cookieManager = CookieManager.getInstance();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webview, true);
		}
	}
    
    @Override
    protected void onNewIntent(Intent newIntent) {
    	handleIntent(newIntent,true);
    }
    
    /**
     * Intents without a notificationData extra do nothing. The extra must be a JSON object with a
     * notificationId; its status is marked READ first. The whole JSON then goes to
     * window.triggerNotificationClick as a quoted string, so {"notificationId":"7"} arrives as
     * "{\"notificationId\":\"7\"}". Malformed JSON or a missing id throws JSONException, which is
     * only printed, and no page call is made.
     */
    protected void handleIntent(Intent intent,boolean appIsOpen) {
    	try {
    		String notificationData = intent.getStringExtra("notificationData");
    		if(notificationData != null) {
        		UpdateStatusHelper lUpdateStatusHelper = new UpdateStatusHelper();
        		JSONObject lJsonNotificationData = new JSONObject(notificationData);
        		String lJsonNotificationId = lJsonNotificationData.getString("notificationId");
        		lUpdateStatusHelper.updateNotificationStatus(lJsonNotificationId,"READ");
        		String javascriptCommand = "javascript:window.triggerNotificationClick("+JSONObject.quote(notificationData)+")";
        		// An open app posts the call to the webview now; otherwise it waits in the pending
        		// queue for appLoaded.
        		if(appIsOpen) {
        			loadUrl(javascriptCommand, true);
        		} else {
        			zhJavaScriptInterface.addPendingCommand(javascriptCommand);
        		}
    		}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	protected void prepareFacebook() {
		facebookAPI = new Facebook(this);
		facebookAPI.prepareFacebook();
	}
	
	protected void prepareQrCode() {
		qrCode = new QRCode(this);
	}

	protected void setWindowFlagIsAndroidWebView() {
		zhJavaScriptInterface.addPendingCommand("javascript:window.isAndroidWebView=true;");
	}

	public String getSenderId(){
		return getString(R.string.gcmSenderId);
	}

    /**
     * Turns on JavaScript, DOM storage, app cache and Web SQL databases, and keeps the database
     * files in the app's private "database" directory.
     */
    private void setUpSettings() {
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowContentAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);
		String databasePath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webview.getSettings().setDatabasePath(databasePath);
    }

	/**
	 * Registers ZhNativeInterface and ZhNotificationInterface only on Gingerbread and later, but
	 * not on Honeycomb 3.0 to 3.2. Gingerbread builds whose manufacturer reads "unknown" are also
	 * left out.
	 */
	private void exposeJsInterface() {
		int sdkInt = Build.VERSION.SDK_INT;
		boolean isHoneycomb = sdkInt >= Build.VERSION_CODES.HONEYCOMB &&
				sdkInt <= Build.VERSION_CODES.HONEYCOMB_MR2;

		if (!isHoneycomb && sdkInt >= Build.VERSION_CODES.GINGERBREAD) {
			if (sdkInt >= Build.VERSION_CODES.HONEYCOMB ||
					!Build.MANUFACTURER.equals("unknown")) {
				zhJavaScriptInterface =
						new ZhJavaScriptInterface(this, dataSource);
				webview.addJavascriptInterface(
						zhJavaScriptInterface, "ZhNativeInterface");

				ZhNotificationJSInterface notificationJSInterface =
						new ZhNotificationJSInterface(this);
				// The notification bridge is also given to InstanceIDHelper through its static
				// setter.
				InstanceIDHelper.setNotificationJSInterface(notificationJSInterface);

				webview.addJavascriptInterface(notificationJSInterface,
						"ZhNotificationInterface");
			} else {
				Log.i(TAG,
						"Disabled addJavascriptInterface() bridge callback due "
						+ "to a bug on the 2.3 emulator");
			}
		} else {
			Log.i(TAG,
					"Disabled addJavascriptInterface() bridge since Android "
					+ "version is old.");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Camera capture started by callFileChooser: the bitmap in the "data" extra is
		// Base64-encoded and passed to window.__uploadedFile__ as a single-quoted string.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			// No data comes back when the capture is cancelled
			if (intent != null && intent.getExtras() != null) {
				Bitmap bp = (Bitmap) intent.getExtras().get("data");
				String encodeBitmapToBase64 = ZhUtil.encodeBitmapToBase64(bp);
				webview.loadUrl(
	                    "javascript:window.__uploadedFile__('" + encodeBitmapToBase64 + "');");
			}
		} else if (requestCode == SCANNER_RESULTCODE) {
			qrCode.sendScannerResultBackToWeb(resultCode,intent);
		} else {
			facebookAPI.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation is left to the page; without a call to super, the activity does not
		// finish here.
		webview.loadUrl("javascript:window.__back__();");
	}

    /*
     * Returns whether the app was already initialized before, and stores the
     * "initialized" flag in the shared preferences on the first run.
     */
    private boolean isInitialized() {
        boolean returnedFlag = getPreferences(Context.MODE_PRIVATE).getBoolean(
        		"initialized", false);

        // The write uses apply, so it is saved in the background; later launches then return true.
        if (!returnedFlag) {
            SharedPreferences.Editor editor = getPreferences(
            		Context.MODE_PRIVATE).edit();
            editor.putBoolean("initialized", true);
            editor.apply();
            return false;
        }else {
            return true;
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are always consumed and forwarded to the page; other keys get the default
		// handling and return its result.
		boolean handled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			webview.loadUrl("javascript:window.__back__();");
			break;
		case KeyEvent.KEYCODE_MENU:
			webview.loadUrl("javascript:window.__menuClickHardware__();");
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	public ValueCallback<Uri> getUploadMessage() {
		return uploadMessage;
	}

	public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	/**
	 * Listens on the root view for every layout pass and reports keyboard visibility to the page
	 * each time, not only when it changes.
	 */
	protected void watchInKeyboardState() {
		final View rootView = webview.getRootView();
		rootView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);
						DisplayMetrics dm = rootView.getResources()
								.getDisplayMetrics();

						// The keyboard is taken as shown when the visible frame shrank enough
						int heightDiff = rootView.getHeight() - r.bottom;
						// Example: at density 2.0 on Lollipop the threshold is 296 px; a 1920 px
						// root with a visible bottom of 1200 gives 720 and reports true, while a
						// bottom of 1800 gives 120 and reports false.
						if (heightDiff >= keyboardSizeHeight * dm.density) {
							// Layout callbacks already run on the UI thread, so the call loads
							// directly without posting.
							loadUrl("javascript: window.__changeKeyboardState__(true);", false);
						} else {
							loadUrl("javascript: window.__changeKeyboardState__(false);", false);
						}
					}
				});
	}

	/**
	 * JavascriptInterface methods run on a background bridge thread, but WebView calls must run on
	 * the UI thread, so the load is posted to the webview's queue; a null url is dropped when the
	 * post runs.
	 */
	protected void loadUrlInBridgeMode(final String url) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (url != null) {
					loadUrl(url, false);
				}
			}
		};
		webview.post(runnable);
	}

	/**
	 * Loads the url in the webview, either directly or posted to the
	 * webview's thread when in bridge mode.
	 * @param url
	 *            the url to load
	 */
	public void loadUrl(String url, boolean bridgeMode) {
		if (bridgeMode) {
			loadUrlInBridgeMode(url);
		} else {
			webview.loadUrl(url);
		}
	}

	public WebView getWebView() {
		return webview;
	}
}
