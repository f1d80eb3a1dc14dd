/*
 * Object the activity registers as ZhNativeInterface, which gives the page its native calls: a
 * command queue flushed by appLoaded, raw SQL through the data source, location lookups, QR
 * scanning, camera capture, redirects and closing the app. Calls arrive on the WebView's bridge
 * thread, so anything that touches the webview goes through ZhWebView.loadUrl in bridge mode.
 * Camera and scanner results come back later through the activity's onActivityResult.
 */
package com.evsato.webview.javascript;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.evsato.webview.ZhWebView;
import com.evsato.webview.data.ZhDataSource;
import com.evsato.webview.location.ZhLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZhJavaScriptInterface {

	private ZhWebView mContext;
	private ZhDataSource dataSource;
	private ZhLocation mZhLocation;
	/**
	 * Commands queued before the page is ready; only appLoaded empties it.
	 */
	private List<String> pendingCommands = new ArrayList<String>();

	public ZhJavaScriptInterface(ZhWebView c, ZhDataSource dataSource) {
		mContext = c;
		this.dataSource = dataSource;
		// isLocationEnabled always returns false, so mZhLocation is never set and every location
		// call below logs and returns its fallback.
		if (isLocationEnabled())
			mZhLocation = new ZhLocation(mContext);
	}

	public void addPendingCommand(String command){
		this.pendingCommands.add(command);
	}

	@JavascriptInterface
	public void appLoaded(){
		// Swapping in a fresh list first means commands added afterwards wait for the next
		// appLoaded instead of landing in the list being read.
		List<String> commands = this.pendingCommands;
		this.pendingCommands = new ArrayList<String>();

		for (String command : commands) {
			// Each command is posted to the UI thread because this method runs on the bridge
			// thread.
			this.mContext.loadUrl(command, true);
		}
	}

	private boolean isLocationEnabled() {
		return false;
	}

	private void errorOnCall() {
		Log.d(ZhWebView.TAG,
					"You can't call the function if LOCATION_ENABLED is false in your build.properties");
	}


	@JavascriptInterface
	public boolean isAvailableProvider(String providerName) {
		return isProviderEnabled(providerName);
	}

	@JavascriptInterface
	public boolean isProviderEnabled(String providerName) {
		if (!isLocationEnabled()) {
			errorOnCall();
			return false;
		} else
			return mZhLocation.isAvailableProvider(providerName);
	}

	@JavascriptInterface
	public int watchPosition(String providerName, String changeCallback, String errorCallBack) {
		if (!isLocationEnabled()) {
			errorOnCall();
			return -1;
		} else
			return mZhLocation.addWatch(providerName);
	}

	@JavascriptInterface
	public void getCurrentPosition(String providerName) throws JSONException {
		if (!isLocationEnabled())
			errorOnCall();
		else
			mZhLocation.getCurrentPosition(providerName);
	}

	@JavascriptInterface
	public void clearWatch(int watchId) throws JSONException {
		if (!isLocationEnabled())
			errorOnCall();
		else
			mZhLocation.clearWatch(watchId);
	}

	@JavascriptInterface
	public JSONArray execute(String sql) {
		// The page's SQL string is passed unchanged to the data source.
		return dataSource.execute(sql);
	}

	@JavascriptInterface
	public void readCode() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");

		// The scan result arrives under SCANNER_RESULTCODE in ZhWebView.onActivityResult, which
		// hands it to QRCode.
		intent.putExtra("SCAN_MODE", true);
		try {
			mContext.startActivityForResult(intent, ZhWebView.SCANNER_RESULTCODE);
		} catch (ActivityNotFoundException error) {
			// No app handles the scan action, so the user is told and sent to install the scanner.
			viewMessage(mContext);
		}
	}

	@JavascriptInterface
	public String setResult(String code) {

		return code;
	}

	@JavascriptInterface
	public void callFileChooser() {
		// The photo returns under FILECHOOSER_RESULTCODE, and the activity sends the returned
		// bitmap to the page as Base64.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mContext.startActivityForResult(cameraIntent,
				ZhWebView.FILECHOOSER_RESULTCODE);
	}

	@JavascriptInterface
	public void redirect(String appPath) {
		// Posted in bridge mode because this runs on the bridge thread; appPath is loaded exactly
		// as given.
		mContext.loadUrl(appPath, true);
	}

	private void viewMessage(Context context) {
		final String ZXING_MARKET = "market://search?q=pname:com.google.zxing.client.android";
		final String ZXING_DIRECT = "https://zxing.googlecode.com/files/BarcodeScanner3.1.apk";

		Toast.makeText(context,
				"Para escanear QR code voce precisa instalar o ZXing barcode scanner.",
				Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ZXING_MARKET));
		// Tries the store search first and falls back to opening the direct download link.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Intent intentGoogle = new Intent(Intent.ACTION_VIEW,
					Uri.parse(ZXING_DIRECT));
			context.startActivity(intentGoogle);
		}
	}

	@JavascriptInterface
	public void closeApp() {
		this.mContext.finish();
	}

}
