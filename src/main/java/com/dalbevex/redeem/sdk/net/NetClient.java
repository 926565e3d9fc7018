package com.dalbevex.redeem.sdk.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The redeem SDK's one HTTP client. It goes through the proxy that the http.proxyHost and
 * http.proxyPort system properties name, when they are set.
 */
public class NetClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		if (proxyHost != null && proxyPort != null) {
			client.setProxy(proxyHost, Integer.parseInt(proxyPort));
		}
		client.post(url, params, responseHandler);
	}
}
