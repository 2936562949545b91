/*
 * Shows the main layout and starts GCM registration without waiting for it; the token comes back
 * later as a REGISTRATION broadcast.
 */
package com.zalrifen.SWR3_Das_Magazin;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

/**
 * The launcher activity. It shows the main layout and asks GCM for a registration.
 */
public class SWR3_Das_Magazin extends Activity {

	private static String SENDER_ID = "YOUR_SENDER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		GCMRegistrar.register(this, SENDER_ID);
	}
}
