/*
 * Handles the Google Cloud Messaging callbacks for the app: errors and unregistration are only
 * logged, registration posts the device token together with APP_ID as a SOAP request to a portal
 * web service, and each incoming message writes a one-byte flag file and then shows a
 * notification. onRegistered builds the XML envelope by string concatenation, reads and logs the
 * reply, and on failure logs the HTTP status and error body. onMessage calls writeFlagToFile
 * first, then builds the notification through reflection below Honeycomb or through
 * Notification.Builder from Honeycomb on. The static count is shared by all messages in the
 * process and numbers the notifications.
 */
package com.zalrifen.SWR3_Das_Magazin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Static, so it persists across messages for as long as the process lives and starts again at
	 * 0 in a new process; onMessage reads and increments it for the notification number.
	 */
	private static int count = 0;
	/**
	 * Sent as app_id in the registration SOAP body and also used as the subdirectory name for the
	 * flag file, so both depend on this one value.
	 */
	private static String APP_ID = "YOUR_APP_ID";
    
	@Override
	protected void onError(Context context, String error) {
	    	Log.d("GCMIntentService", "onError: "+error);
	}
    
	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d("GCMIntentService", "onRegistered: "+regId);
		HttpURLConnection httpConn = null;
		try {
			// register the device token at the portal web service (SOAP)
			URL url = new URL(System.getProperty("portal.url", "https://api.portal.publisher.example/API/api.php?t=WebservicesPortalMobileApp&wsdl"));
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "text/xml; charset:ISO-8859-1;");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible )");
			httpConn.setRequestProperty("Accept", "*/*");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				httpConn.setDoOutput(true);
			}
			httpConn.connect();
			Log.d("GCMIntentService", "onRegistered: connected");
			
			OutputStreamWriter writer = new OutputStreamWriter(httpConn.getOutputStream());
			// The envelope calls registerAppDevice with the app id and the GCM registration id as
			// device_token; both values are concatenated directly into the XML text.
			writer.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:WebservicesPortalMobileApp\"><soapenv:Header/><soapenv:Body><urn:WebservicesPortalMobileApp.registerAppDevice soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><return xsi:type=\"urn:registerAppDeviceRequest\"><app_id xsi:type=\"xsd:string\">"
					+ APP_ID + "</app_id>"
					+ "<device_token xsi:type=\"xsd:string\">" + regId + "</device_token>"
					+ "</return>"
					+ "</urn:WebservicesPortalMobileApp.registerAppDevice>"
					+ "</soapenv:Body>"
					+ "</soapenv:Envelope>");
			writer.flush();
			writer.close();
			
			BufferedInputStream bin = new BufferedInputStream(httpConn.getInputStream());
			byte[] contents = new byte[1024];
			Log.d("GCMIntentService", "onRegistered: read responce");
			String response = "";
			int bytesRead;
			// Reads the reply in 1024-byte chunks, decoding each chunk on its own with the
			// platform default charset and appending it; the result is only logged.
			while ((bytesRead = bin.read(contents)) != -1) {
				response += new String(contents, 0, bytesRead);
			}
			bin.close();
			Log.d("GCMIntentService", "REGISTRATION RESPONCE: "+response);
		} catch (IOException e) {
			// Any IOException from connecting, writing or reading lands here; the status code and
			// error body are read so the log shows what the server returned.
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int respCode = httpConn.getResponseCode();
				InputStream es = httpConn.getErrorStream();
				if (es != null) {
					int ret;
					// Copies the error body in 4096-byte blocks until read returns 0 or -1.
					while ((ret = es.read(buf)) > 0) {
						os.write(buf, 0, ret);
					}
					es.close();
				}
				Log.d("GCMIntentService", "onRegistered: Error response "+respCode+": "+new String(os.toByteArray()));
			} catch (IOException ex) {
				Log.d("GCMIntentService", "onRegistered: "+ex);
			}
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (httpConn != null) httpConn.disconnect();
		}
	}
    
	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d("GCMIntentService", "onUnregistered: "+regId);
	}
    
    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d("GCMIntentService", "onMessage");
    	try {
    		// Written before the notification is built; any exception is caught and printed so a
    		// failed write does not stop the notification.
    		writeFlagToFile();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
        // Null when the message carries no message extra; it is used only as content text in the
        // Builder branch.
        String message = intent.getStringExtra("message");
        
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = new Notification(R.drawable.icon, "SWR3_Das_Magazin", System
                .currentTimeMillis());
        
		// The intent that opens the app when the notification is tapped
        Intent notificationIntent = new Intent(context, SWR3_Das_Magazin.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing SWR3_Das_Magazin activity is brought forward
		// and activities above it are cleared, instead of a new instance being stacked.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    // Request code 0 and no flags, so every message yields the same PendingIntent for this
	    // intent.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    note.icon = R.drawable.icon;

		    // use reflection to access the deprecated method on Gingerbread and older.
			try {
				// Looks up setLatestEventInfo by its exact parameter types and invokes it with
				// null content text; if lookup or invocation fails, only a warning is logged and
				// the notification keeps just its icon and ticker text.
				Method deprecatedMethod = note.getClass().getMethod(
						"setLatestEventInfo", new Class[] { Context.class,
								CharSequence.class, CharSequence.class,
								PendingIntent.class });
				deprecatedMethod.invoke(note, context, "SWR3_Das_Magazin", null,
						pendingIntent); // now we make the actual call, by
										// passing in the required arguments
			} catch (Exception e) {
				Log.w("GCMBaseIntentService",
						"Method not found", e);
			}

	    } else {
	    	// use the new method for Honeycomb and later
			Notification.Builder builder = new Notification.Builder(context)
					.setContentIntent(pendingIntent)
					.setContentText(message)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle("SWR3 Das Magazin");

			// The builder result replaces the note made above, so the ticker text given to that
			// constructor is not carried over.
			note = builder.build();

	    }
	    
	    // Post-increment: the first message shows number 0, the second 1, and so on.
	    note.number = count++;
	    // The flags are OR-ed in so bits already set stay set; sound, vibration and lights come
	    // from the system defaults.
	    note.defaults |= Notification.DEFAULT_SOUND;
	    note.defaults |= Notification.DEFAULT_VIBRATE;
	    note.defaults |= Notification.DEFAULT_LIGHTS;
	    // Auto-cancel removes the notification when the user taps it.
	    note.flags |= Notification.FLAG_AUTO_CANCEL;
	    // Id 0 on every call, so each message replaces the previous notification instead of adding
	    // another.
	    notificationManager.notify(0, note);
        
    }
    
    /**
     * Writes one '+' byte to <external files dir>/APP_ID/rss.flag. Returns false if external
     * storage is unavailable, or if opening or writing the file fails.
     */
    private Boolean writeFlagToFile() {
    	// try saving on the external storage (sd card)
    	File root = Environment.getExternalStorageDirectory();
    	// App-specific external files directory; null when external storage is not available,
    	// which ends the method with false.
    	File vExternalFile = getExternalFilesDir(null);
    	if (vExternalFile == null) return false;
    	
    	File vDir = new File(vExternalFile.getAbsoluteFile()+"/"+APP_ID+"/");
    	if (!vDir.exists()) {
    		// The writability check is made on the external storage root rather than on the app
    		// directory; if it fails, or mkdirs fails, only a log line is written and the
    		// FileOutputStream below then fails with FileNotFoundException.
    		if (root.canWrite()) {
    			Log.d("GCMIntentService", "EXTERNAL STORAGE DIR: "+root.getAbsolutePath());
    			if (vDir.mkdirs()) {
        			Log.d("GCMIntentService", "directory "+vDir.getAbsolutePath()+" created");
    			} else {
        			Log.d("GCMIntentService", "directory "+vDir.getAbsolutePath()+" was not created");
    			}
    		} else {
        		Log.d("GCMIntentService", "CAN'T WRITE TO ROOT");
    		}
    	}
    	File vFile = new File(vDir.getAbsolutePath(), "rss.flag");
    	
    	try {
    		// Opens without append, so each message truncates and rewrites the file rather than
    		// growing it.
    		FileOutputStream vOutput = new FileOutputStream(vFile);
    		// The inner finally closes the stream even when the write throws; that IOException
    		// still reaches the outer catch.
    		try {
    			vOutput.write("+".getBytes(),0,1);
    		} finally {
    			vOutput.close();
    		}
    	} catch (FileNotFoundException vError) {
    		Log.d("GCMIntentService", "File Not Found: "+vError);
    		return false;
    	} catch (IOException vError) {
    		Log.d("GCMIntentService", "Error: "+vError);
    		return false;
    	}
    	
    	return true;
    }

}
