/*
 * Sends one request to a server script and parses the whole response body as a single JSON object,
 * returning null on any failure.
 */
package com.lannemex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import android.util.Log;

// Llama a un script del servidor y devuelve su respuesta JSON
public class JSONParser {

	/**
	 * Parameters are URL-encoded into the query string whatever the method, and a null value
	 * becomes an empty string: [(a, "x y"), (b, null)] gives url?a=x+y&b=. An empty list leaves a
	 * bare "?". Any exception, from a network error to a body that is not a JSON object, is logged
	 * and gives null, so callers must check for null.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder query = new StringBuilder();
			for (NameValuePair param : params) {
				if (query.length() > 0) query.append('&');
				query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + query).openConnection();
			conn.setRequestMethod(method);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
			conn.disconnect();
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			Log.e("JSON Parser", "Error en " + url + ": " + e.toString());
			return null;
		}
	}
}
