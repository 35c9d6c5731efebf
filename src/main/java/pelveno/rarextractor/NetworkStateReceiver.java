/*
 * Receives connectivity broadcasts and tells every registered listener whether an active network
 * is now connected. Listeners are kept in one static list shared by all receiver instances, and
 * addListener adds each listener only once.
 */
package pelveno.rarextractor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

	public interface NetworkListener {
		void onNetworkConnected();

		void onNetworkDisconnected();
	}

	private static final List<NetworkListener> listeners = new ArrayList<NetworkListener>();

	public static void addListener(NetworkListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as disconnected; each listener gets exactly one of the two
		// calls per broadcast.
		boolean connected = info != null && info.isConnected();
		for (NetworkListener listener : listeners) {
			if (connected) {
				listener.onNetworkConnected();
			} else {
				listener.onNetworkDisconnected();
			}
		}
	}
}
