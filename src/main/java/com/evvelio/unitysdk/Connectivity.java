package com.evvelio.unitysdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Names the kind of the device's active network: "wifi", "cellular" (2G/3G/4G) or "noInternet"
 * when no network is connected.
 */
public class Connectivity {

	public String getConnectionType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the manager gives null; a network still connecting also counts as
		// none.
		if (info == null || !info.isConnected()) {
			return "noInternet";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "cellular";
		}
		// Any other connected type, such as ethernet, also reports "noInternet".
		return "noInternet";
	}
}
