/*
 * Runs the app under Robolectric, with Host playing Android and the network, and checks each GCM
 * path: registration at start-up, a received message, the token reaching the portal and being
 * refused, the notification's content and tap, and the error and unregistered callbacks. Tests
 * drive Host's launch, broadcast, deliver and push, then read the shadow application's
 * started-service and started-activity queues, the notification manager, the flag file and the
 * GCMIntentService log tag.
 */
package com.zalrifen.SWR3_Das_Magazin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Gives the first GCMIntentService log message with this prefix, or a text starting with
	 * "none:", so a failing assertion names what was missing instead of throwing.
	 */
	private static String log(String start) {
		return ShadowLog.getLogsForTag("GCMIntentService").stream().map(l -> l.msg)
				.filter(m -> m.startsWith(start)).findFirst().orElse("none: " + start);
	}

	@Test
	public void startShowsMainAndAsksForRegistration() {
		assertNotNull(Host.launch().findViewById(R.id.appView));
		Intent started = app.getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// 36 is the length of the random UUID string that GCMRegistrar.register sends here: 32 hex
		// digits plus 4 hyphens.
		assertEquals(36, started.getStringExtra("registration_id").length());
	}

	@Test
	public void receiveStartsServiceWithMessage() {
		Host.broadcast(new Intent(RECEIVE).putExtra("message", "Hallo"));
		Intent started = app.getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals("Hallo", started.getStringExtra("message"));
	}

	@Test
	public void registrationReachesPortal() {
		Host.launch();
		// peek leaves the intent queued, so runServices below still runs it.
		String token = app.peekNextStartedService().getStringExtra("registration_id");
		Host.runServices();
		assertTrue(Host.portal.devices.contains("YOUR_APP_ID " + token));
	}

	@Test
	public void refusedRegistrationLogsStatusAndBody() {
		// An id that is present but empty still reaches onRegistered, and the portal refuses the
		// empty token with a 500 SOAP fault, which must appear in the log.
		Host.deliver(new Intent(REGISTRATION).putExtra("registration_id", ""));
		String line = log("onRegistered: Error response");
		assertTrue(line, line.startsWith("onRegistered: Error response 500: <?xml"));
		assertTrue(line, line.contains("<faultstring>registerAppDevice needs app_id and device_token<"));
	}

	@Test
	public void messageWritesFlagAndNotifies() throws Exception {
		Notification first = Host.push("Erste");
		Notification note = Host.push("Neue Ausgabe");
		// Each push raises the notification number by one.
		assertEquals(first.number + 1, note.number);
		assertEquals("SWR3 Das Magazin", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Neue Ausgabe", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
				note.defaults);
		// Masked so that other flags on the notification don't fail the check.
		assertEquals(Notification.FLAG_AUTO_CANCEL, note.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals("+", Files.readString(Host.flag().toPath()));
	}

	@Test
	public void notificationOpensApp() throws Exception {
		Host.push("Neue Ausgabe").contentIntent.send();
		Intent opened = app.getNextStartedActivity();
		assertEquals(SWR3_Das_Magazin.class.getName(), opened.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(flags, opened.getFlags() & flags);
	}

	@Test
	public void errorIsLogged() {
		Host.deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("onError: SERVICE_NOT_AVAILABLE", log("onError"));
	}

	@Test
	public void unregisteredIsLogged() {
		Host.deliver(new Intent(REGISTRATION).putExtra("unregistered", "com.zalrifen.SWR3_Das_Magazin"));
		assertEquals("onUnregistered: com.zalrifen.SWR3_Das_Magazin", log("onUnregistered"));
	}
}
