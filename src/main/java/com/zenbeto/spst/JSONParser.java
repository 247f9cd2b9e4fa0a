package com.zenbeto.spst;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import util.DBConstants;

/**
 * Calls one of the app server's scripts and answers its JSON, or null when the request or the
 * parsing fails.
 */
public class JSONParser {

	private Context context;

	public JSONParser(Context context) {
		this.context = context;
	}

	/**
	 * Any method other than "POST" is sent as a GET with the params in the query. A null method, a
	 * non-JSON body or a network error all answer null.
	 */
	public JSONObject makeHttpRequest(String url, String method,
			List<NameValuePair> params) {
		try {
			url = onThisMachine(context, url);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response;
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				response = httpClient.execute(httpPost);
			} else {
				String query = URLEncodedUtils.format(params, "UTF-8");
				// The query goes after a "?" unless the URL already ends with one.
				response = httpClient.execute(new HttpGet(url.endsWith("?") ? url
						+ query : url + "?" + query));
			}
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			// This logs the rewritten URL once the rewrite has run.
			Log.e("JSONParser", url + ": " + e);
			return null;
		}
	}

	/**
	 * Points a URL of the app server at the host:port kept in the preferences, when one is set.
	 */
	public static String onThisMachine(Context context, String url) {
		// An empty value, the default, means no override.
		String host = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(DBConstants.KEY_SERVER_HOST, "");
		if (host.isEmpty()) {
			return url;
		}
		// Only "//<authority of DBConstants.HOST>/" is replaced, so URLs on other hosts pass
		// unchanged. The preference holds a host or host:port.
		return url.replace("//" + URI.create(DBConstants.HOST).getAuthority() + "/",
				"//" + host + "/");
	}
}
