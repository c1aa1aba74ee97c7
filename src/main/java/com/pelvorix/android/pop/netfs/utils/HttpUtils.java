/*
 * Small static helpers for the HTTP calls: hex and Base64 conversion, building GET URLs, and
 * reading a response body as UTF-8 text.
 */
package com.pelvorix.android.pop.netfs.utils;

import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	public static String toHexStr(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
			// and not as a sign-extended value.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/*path?key=value&... from key/value pairs, the values URL-encoded*/
	public static String buildGetUrl(String path, Object[] args) throws IOException {
		StringBuilder url = new StringBuilder(path);
		// Elements are read in pairs, and an odd last element is dropped. Keys are not encoded.
		// The first pair starts with "?", so path must not carry a query already. For example,
		// ("/rest", {"action","x","n",5}) gives /rest?action=x&n=5.
		for (int i = 0; i + 1 < args.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(args[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(args[i + 1]), "UTF-8"));
		}
		return url.toString();
	}

	public static String readResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		// Returns null when the response has no body.
		return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}

	public static byte[] base64Decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
