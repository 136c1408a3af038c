/*
 * Installs a process-wide uncaught-exception handler that posts each crash's stack trace to a
 * fixed server, then hands the crash on to the handler that was the default before it. initialize
 * creates the single instance, whose constructor captures the previous default handler before
 * initialize registers the instance. On a crash, the report is sent on a separate thread and the
 * crashing thread waits at most three seconds before delegating.
 */
package com.zenvavo.common.util;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports unhandled Exceptions to the SERVER_URL
 *
 */
//Initiallize this util in the onCreate method of the starting activity:
//ReportUncaughtException.initialize("unique_app_id");
public class ReportUncaughtException implements Thread.UncaughtExceptionHandler {
	private static final String SERVER_URL = "http://bugs.crashreports.example/upload.php";
	private static final String TIMESTAMP_FORMAT = "%1$td.%1$tm.%1$ty %1$tH:%1$tM";
	
	private static ReportUncaughtException instance = null;
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String id;
	
	/**
	 * Initializes unhandled exception catcher by registering it as an UncaughtExceptionHandler
	 * @param id Unique identifier (Application name, Beta password, etc)
	 */
	public synchronized static void initialize(String id) {
		// Later calls are ignored, so the first id is kept and the handler is never registered
		// twice.
		if(instance == null) {
			instance = new ReportUncaughtException(id);
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
	}
	
	private ReportUncaughtException(String id) {
		this.id = id;
        // Read before initialize registers this instance; reading it afterwards would return this
        // object and delegation would loop.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); 
    }

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		try {
			sendMessageToServerAsync(Log.getStackTraceString(exception));
			Logger.e(this, "Caught unhandled exception.");
		} finally {
			// In finally so the previous handler still runs if reporting throws.
			defaultHandler.uncaughtException(thread, exception);
		}
	}	
	
	private void sendMessageToServerAsync(final String message) {
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				sendMessageToServer(message);
			}
		});
		sender.start();
		try {
			// After three seconds the crash proceeds whether or not the post has finished.
			sender.join(3000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the caught exception cleared.
			Thread.currentThread().interrupt();
		}
	}
	
	private void sendMessageToServer(String message) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(SERVER_URL);
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("id", id));
	    // Formats the current time as day.month.two-digit-year hour:minute.
	    nameValuePairs.add(new BasicNameValuePair("timestamp", String.format(TIMESTAMP_FORMAT, new Date())));
	    nameValuePairs.add(new BasicNameValuePair("system", getSystemInfoString()));
	    nameValuePairs.add(new BasicNameValuePair("message", message));
	    try {
	    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	        HttpResponse response = httpClient.execute(httpPost);
	        Logger.d("Uncaught Exception Sent - Response: " + response.getStatusLine().getStatusCode());
	    } catch (Exception e) {
	        Logger.d("Sending Uncaught Exception failed");
	    }
	}
	
	private static String getSystemInfoString() {
		// Fields are joined with semicolons, and a missing system property appears as "null".
		return System.getProperty("os.version") + ";" + System.getProperty("java.vm.version") 
					+ ";" + Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + Locale.getDefault().toString();
	}
}
