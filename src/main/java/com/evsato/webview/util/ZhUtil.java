package com.evsato.webview.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ZhUtil {

	/**
	 * Encodes the bitmap as a JPEG in base64 without line breaks, so that it fits in a JS string.
	 */
	public static String encodeBitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
	}
}
