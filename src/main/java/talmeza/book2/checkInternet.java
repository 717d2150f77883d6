/*
 * Asks the system connectivity service whether the current default network is up; having no
 * default network counts as offline.
 */
package talmeza.book2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class checkInternet {

	/** Whether a network is connected. */
	public static boolean isOnline(Context con) {
		ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
