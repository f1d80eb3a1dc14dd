/*
 * Connects Android's LocationManager to the page. addWatch registers a listener under a new id and
 * keeps it in watches so clearWatch can remove it later; getCurrentPosition sends the last known
 * location once. Both go through sendToPage, which turns a Location, or its absence, into the JSON
 * argument of a page call.
 */
package com.evsato.webview.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SparseArray;

import com.evsato.webview.ZhWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android's location for the page: each fix goes to window.onPositionChanged(watchId, position)
 * for a watch, and to window.onCurrentPosition(position) for a single request.
 */
public class ZhLocation {
	private ZhWebView mContext;
	private LocationManager locationManager;
	private SparseArray<LocationListener> watches = new SparseArray<LocationListener>();
	/**
	 * Ids start at 1 and grow by one per watch; a cleared id is never handed out again.
	 */
	private int lastWatchId = 0;

	public ZhLocation(ZhWebView context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isAvailableProvider(String providerName) {
		return locationManager.isProviderEnabled(providerName);
	}

	public int addWatch(String providerName) {
		final int watchId = ++lastWatchId;
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				sendToPage("window.onPositionChanged(" + watchId + ",", location);
			}
		};
		watches.put(watchId, listener);
		// Zero minimum time and distance ask for updates as often as the provider gives them; the
		// main looper delivers them on the UI thread.
		locationManager.requestLocationUpdates(providerName, 0, 0, listener, Looper.getMainLooper());
		return watchId;
	}

	public void getCurrentPosition(String providerName) throws JSONException {
		// getLastKnownLocation may return null, which reaches the page as the literal null.
		sendToPage("window.onCurrentPosition(", locationManager.getLastKnownLocation(providerName));
	}

	public void clearWatch(int watchId) throws JSONException {
		LocationListener listener = watches.get(watchId);
		// An unknown or already cleared id does nothing.
		if (listener != null) {
			locationManager.removeUpdates(listener);
			watches.remove(watchId);
		}
	}

	private void sendToPage(String call, Location location) {
		// Stays "null" when there is no location or the JSON cannot be built.
		String position = "null";
		if (location != null) {
			try {
				position = new JSONObject().put("latitude", location.getLatitude())
						.put("longitude", location.getLongitude())
						.put("accuracy", location.getAccuracy())
						.put("timestamp", location.getTime()).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The call prefix already ends in "(" or ","; for watch 3 this gives
		// javascript:window.onPositionChanged(3,{"latitude":...});.
		mContext.loadUrl("javascript:" + call + position + ");", true);
	}
}
