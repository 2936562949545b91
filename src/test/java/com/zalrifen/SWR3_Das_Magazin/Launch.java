/*
 * Runs the whole flow once without assertions: start-up, registration at the local portal and one
 * pushed message. It then prints the portal's devices, the notification and the flag file.
 */
package com.zalrifen.SWR3_Das_Magazin;

import android.app.Notification;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host and pushes one message: mvn test -Dtest=Launch -Dmessage="text". */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		Host.launch();
		// Running the queued service sends the token to the portal before its list is printed.
		Host.runServices();
		System.out.println("Portal holds (app id, token): " + Host.portal.devices);
		Notification note = Host.push(System.getProperty("message"));
		System.out.println("Notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ note.extras.getCharSequence(Notification.EXTRA_TEXT) + " / number " + note.number);
		System.out.println("Flag " + Host.flag() + ": " + Files.readString(Host.flag().toPath()));
	}
}
