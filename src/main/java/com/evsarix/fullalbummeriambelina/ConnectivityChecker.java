/*
 * Keeps one process-wide flag from the platform's connectivity broadcasts, so other code can read
 * it through isAvailable without asking the system.
 */
package com.evsarix.fullalbummeriambelina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives the connectivity broadcast and keeps whether a network is available. Until the first
 * broadcast, it is taken as available.
 */
public class ConnectivityChecker extends BroadcastReceiver
{
	/**
	 * Static and volatile, so every receiver instance writes the same flag and readers on other
	 * threads see the newest value.
	 */
	private static volatile boolean available = true;


	public static boolean isAvailable()
	{
		return available;
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Other actions are ignored; a connectivity broadcast without the extra sets the flag to
		// true.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}
}
