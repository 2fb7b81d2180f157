/*
 * Sends HttpPost requests through the Apache HTTP client and reads the reply as text, a JSON
 * object or a JSON array. getObject and getArray build on getString, which returns an empty string
 * on any failure, so their parse then fails and they return null. getParmas builds an encoded
 * parameter string for callers to place in requests.
 */
package com.galmelia.utils;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Web {
	private static final String TAG = "Web";

	public static String getString(HttpPost post) {
		StringBuilder builder = new StringBuilder();
		// A new client per call, shut down in finally, so no connection outlives the request.
		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine drops line breaks, so a multi-line body comes back joined on one line.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else {
				Log.v(TAG, "getString(" + post.getRequestLine() + ") - Error: Failed to download field. Status: " + statusLine.getStatusCode() + ".");
			}
		} catch (ClientProtocolException e) {
			Log.v(TAG, "getString(" + post.getRequestLine() + ") - Error: ClientProtocolException (" + e.getMessage() + ")");
		} catch (IOException e) {
			Log.v(TAG, "getString(" + post.getRequestLine() + ") - Error: IOException (" + e.getMessage() + ")");
		} finally {
			client.getConnectionManager().shutdown();
		}

		return builder.toString();
	}

	public static JSONObject getObject(HttpPost post) {
		String string = getString(post);
		JSONObject json = null;
		
		try {
			json = new JSONObject(string);
		} catch (JSONException e) {
			Log.v(TAG, "getObject(" + post.getRequestLine() + ") - Error: Exception (" + e.getMessage() + ") for JSON");
		}
		
		return json;
	}

	public static JSONArray getArray(HttpPost post) {
		String string = getString(post);
		JSONArray json = null;
		
		try {
			json = new JSONArray(string);
		} catch (JSONException e) {
			Log.v(TAG, "getArray(" + post.getRequestLine() + ") - Error: Exception (" + e.getMessage() + ") for JSON");
		}
		
		return json;
	}

	public static String getParmas(String... args) {

		// The random prefix of 9 to 17 alphanumeric characters plus a newline makes identical
		// arguments encode differently each time; each argument follows on its own line.
		String string = RandomGenerator.getString(9, 17) + "\n";
		
		for (String arg : args) {
			string += arg + "\n";
		}

		string = Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
		String result = "";
		try {
			// URL-encoding escapes the '+', '/', '=' and line-break characters that Base64.DEFAULT
			// output can contain; UTF-8 is always supported, so the empty catch is not reached in
			// practice.
			result = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
}
