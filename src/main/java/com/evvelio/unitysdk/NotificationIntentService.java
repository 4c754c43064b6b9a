package com.evvelio.unitysdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

//vadrUrl returns the title and description of an application when its packageName is appended
//Interested apps are ones whose notification have to be shown to user

public class NotificationIntentService extends IntentService {
	
	//2 second timer
	private int THREAD_TIME=2000;
	
	/**
	 * IntentService takes a worker thread name through super, and the service itself needs a
	 * public no-argument constructor to be created by the system.
	 */
	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	String vadrUrl = "https://www.adnet.example/getappdata/details/";
	// called when the service is started
	@Override
	protected void onHandleIntent(Intent intent) {

		//thread will sleep for 2000ms
		try {
			Thread.sleep(THREAD_TIME);
		} catch (InterruptedException e2) {
			// Keeps the interrupt flag and returns at once, so the reset of interestedApps at the
			// end is skipped and the list is kept for a later run.
			Thread.currentThread().interrupt();
			return;
		}

		
		//for each app in notification list
		for (int i = 0; i < MainActivity.NotificationHelper.interestedApps
				.size(); i++) {
			// size() is re-read on every pass, so entries added to the shared list during the loop
			// are also visited, then dropped by the reset below.
			String packageName = MainActivity.NotificationHelper.interestedApps
					.get(i).getPackageName();
			String title = MainActivity.NotificationHelper.interestedApps
					.get(i).getAppName();
			String message = MainActivity.NotificationHelper.interestedApps
					.get(i).getDescription();
			String details = MainActivity.NotificationHelper.interestedApps
					.get(i).getDetails();
			
			
			String market = "market://details?" + details;
			
			// Installed packages get neither a notification nor a network lookup.
			if (!(appInstalled(packageName))) {
				
				Intent marketIntent=  new Intent(Intent.ACTION_VIEW, Uri.parse(market));
				
				// Both strings must be non-empty to use the stored text; the two-argument App
				// constructor sets them to "", so App("com.x", "id=com.x") always takes the lookup
				// branch.
				if (message.length() > 0&&title.length()>0) {
					
					title = "Install " + title + " Now!";
					// getIdentifier returns 0 if this package has no drawable named app_icon.
					Notification.Builder mBuilder = new Notification.Builder(
							this)
							.setSmallIcon(
									getResources().getIdentifier("app_icon",
											"drawable", getPackageName()))
							.setContentTitle(title).setContentText(message);

					

					TaskStackBuilder stackBuilder = TaskStackBuilder
							.create(this);

					// Adds the market intent to the stack
					stackBuilder.addNextIntent(marketIntent);

					// Gets a PendingIntent containing the entire back stack
					PendingIntent resultPendingIntent = stackBuilder
							.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mBuilder.setAutoCancel(true);
					Uri alarmSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					mBuilder.setSound(alarmSound);
					// The pattern alternates wait and vibrate durations in milliseconds, starting
					// with a 500 ms wait.
					long[] pattern = { 500, 500, 500, 500, 500, 500};
					mBuilder.setVibrate(pattern);
					// Because the id is the list index, a later run that notifies for index 0
					// replaces this notification.
					mNotificationManager.notify(i, mBuilder.build());
					
				} else {
					try {

						String line = "";
						title = "";
						message = "";

						// The package name is appended to the address as it is, without URL
						// encoding.
						URL url = new URL(vadrUrl + packageName);
						HttpURLConnection urlConnection = (HttpURLConnection) url
								.openConnection();
						try {
							InputStream in = new BufferedInputStream(
									urlConnection.getInputStream());

							// Read the response and convert it to a json object
							BufferedReader r = new BufferedReader(
									new InputStreamReader(in));

							StringBuilder total = new StringBuilder();
							while ((line = r.readLine()) != null) {
								// readLine strips line endings, so each line gets '\n' back before
								// the whole body is parsed as one JSON object.
								total.append(line).append('\n');
							}
							line = total.toString();
							JSONObject jObj = new JSONObject(line);

							// getString throws if "title" or "description" is missing; the catch
							// below then only logs, and no notification is posted for this entry.
							title = jObj.getString("title");

							message = jObj.getString("description");
							title = "Install " + title + " Now!";
							Notification.Builder mBuilder = new Notification.Builder(
									this)
									.setSmallIcon(
											getResources().getIdentifier(
													"app_icon", "drawable",
													getPackageName()))
									.setContentTitle(title)
									.setContentText(message);

							

							TaskStackBuilder stackBuilder = TaskStackBuilder
									.create(this);

							// Adds the market intent to the stack
							stackBuilder.addNextIntent(marketIntent);

							// Gets a PendingIntent containing the entire back
							// stack
							PendingIntent resultPendingIntent = stackBuilder
									.getPendingIntent(0,
											PendingIntent.FLAG_UPDATE_CURRENT);
							mBuilder.setContentIntent(resultPendingIntent);
							NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							mBuilder.setAutoCancel(true);
							Uri alarmSound = RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							mBuilder.setSound(alarmSound);
							long[] pattern = { 500, 500, 500, 500, 500, 500};
							mBuilder.setVibrate(pattern);

							
							mNotificationManager.notify(i, mBuilder.build());

						} catch (Exception e) {
							Log.e("error", "Some exception");

						} finally {
							// Disconnects whether parsing succeeded or failed.
							urlConnection.disconnect();
						}

					} catch (Exception e) {
						// Catches failures in building the URL or opening the connection, before
						// the inner try begins.
						Log.e("error", "Some exception");
					}
				}
				
			}
		}
		// Replacing the list drops every entry, including installed apps and entries whose lookup
		// failed.
		MainActivity.NotificationHelper.interestedApps = new ArrayList<MainActivity.App>();
	}

	// check if the application is installed on the device or not using packageName
	boolean appInstalled(String uri) {
		PackageManager pm = this.getPackageManager();
		boolean app_installed;
		try {
			// Only whether NameNotFoundException is thrown matters; the returned PackageInfo is
			// not used.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
