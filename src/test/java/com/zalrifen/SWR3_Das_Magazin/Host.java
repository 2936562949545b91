/*
 * Starts one local SOAP portal when the class loads and points HTTP and the portal.url property at
 * it, then offers steps that the tests chain. launch runs the activity and flushes the main looper
 * so GCM's broadcast arrives; broadcast and deliver feed intents to the receiver and then to the
 * intent service; push adds reading the posted notification. Started services wait in the shadow
 * application's queue until runServices drains it.
 */
package com.zalrifen.SWR3_Das_Magazin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import portal.SoapPortal;

/** The host's part, shared by the tests and Launch: what Android and the network do around the app. */
final class Host {

	static final SoapPortal portal;

	static {
		// Android's own HTTP stack, as on a device; Robolectric leaves java.net.URL on the JDK's.
		URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
		try {
			portal = new SoapPortal();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("portal.url", portal.url);
	}

	static SWR3_Das_Magazin launch() {
		SWR3_Das_Magazin activity = Robolectric.setupActivity(SWR3_Das_Magazin.class);
		// Idling delivers the REGISTRATION broadcast that onCreate sent, so its service start is
		// already queued when this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent.addCategory("com.zalrifen.SWR3_Das_Magazin"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service that the app started, as Android would. */
	static void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Loops until the queue is empty, so services started while one runs are run too.
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		}
	}

	static void deliver(Intent intent) {
		broadcast(intent);
		runServices();
	}

	/** Pushes a GCM message to the app and returns the notification that it shows. */
	static Notification push(String message) {
		// Delivers the message, then reads the notification posted under id 0.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getNotification(0);
	}

	static File flag() {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "YOUR_APP_ID/rss.flag");
	}
}
