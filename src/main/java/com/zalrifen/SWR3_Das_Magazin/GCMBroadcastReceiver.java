/*
 * Routes GCM broadcasts to GCMIntentService by returning that service's fully qualified class
 * name.
 */
package com.zalrifen.SWR3_Das_Magazin;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.zalrifen.SWR3_Das_Magazin.GCMIntentService";
	}
}
