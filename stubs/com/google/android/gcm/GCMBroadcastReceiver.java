// Stand-in for the GCM client library's receiver (not served by any registry reached here).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each GCM intent to the intent service that the subclass names. */
public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		// Starts the service without taking the real library's wake lock.
		context.startService(intent);
	}

	protected abstract String getGCMIntentServiceClassName(Context context);
}
