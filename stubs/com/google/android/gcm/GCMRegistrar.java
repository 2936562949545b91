// Stand-in for the GCM client library's registrar and for Google's GCM service behind it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private GCMRegistrar() {
	}

	/** Answers at once, as GCM would, with a REGISTRATION broadcast carrying a fresh token. */
	public static void register(Context context, String... senderIds) {
		// senderIds is ignored here; the real library sends them to GCM.
		String app = context.getPackageName();
		context.sendBroadcast(new Intent(REGISTRATION).setPackage(app).addCategory(app)
				.putExtra("registration_id", UUID.randomUUID().toString()));
	}
}
