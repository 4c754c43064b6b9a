package com.evvelio.unitysdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.EasyMovieTexture.EasyMovieTexture;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//extending activity from UnityPlayerActivity to enable unity sdk functionalities

public class MainActivity extends UnityPlayerActivity {

	public static MainActivity instance; // variable to store reference of Activity
	public Context context; // object of context reference
	public static boolean adComplete = false; //flag is set to true when ad show is complete
	public static int percentDownload; // will be set to 100 when video is downloaded and zero at the time of download
	public static volatile String googleAdvertiserId = ""; // variable to store google advertiserID
	public static volatile String googleLimitAdTracking = ""; //either set to 0 or 1 based on the Limit Ad tracking setting in device settings

	// maximum number of heatmap points read from the database at once
	public static int LIMIT = 20;
	static HeatMapData heatmap;
	// the ad network's address that senDataToServer posts heatmap points to
	static String heatmapUrl = "https://www.adnet.example/heatmap/";
	
	//on activity created , calling parent class(theirs UnityPlayerActivity)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	//create instance of MainActivity if not already created and return the MainActivity instance
	public static MainActivity instance() {
		// The instance made here never goes through Android's activity lifecycle, so it has no
		// window or base context until setContext is called; code that needs those must be handed
		// an Activity.
		if (instance == null) {
			instance = new MainActivity();
		}
		return instance;
	}

	//set the context of activity
	public void setContext(Context ctx) {
		this.context = ctx;
	}
	
	//get advertiser id and store in GoogleAdvertiserId and also update the LimitAdTraking setting
	//It is done in separate thread since we cannot perform network operations on UI Thread
	public void getAdvertisingIdInfo(final Activity context) {
		// Get Advertising id from google play services library
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					AdvertisingIdClientInfo.AdInfo adInfo = AdvertisingIdClientInfo
							.getAdvertisingIdInfo(context);

					// These volatile static fields are written from a background thread, so callers
					// polling getAdvertisingId see an empty string until the lookup finishes, and
					// permanently if it throws.
					googleAdvertiserId = adInfo.getId();

					// Stored as the strings "1" or "0" rather than a boolean, because that is the
					// form the getters hand back to callers.
					if (adInfo.isLimitAdTrackingEnabled())
						googleLimitAdTracking = "1";
					else
						googleLimitAdTracking = "0";

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 
	 * @return google advertiserId
	 */
	
	public static String getAdvertisingId() {
			return googleAdvertiserId;
	}

	/**
	 * 
	 * @return if the limit ad tracking is enabled or not
	 */
	
	public static String getAdvertisingLimitAdTracking() {
		return googleLimitAdTracking;
	}

	/**
	 * 
	 * @param context
	 *            application context
	 * @return &quot;wifi&quot; for wifi connection , &quot;cellular&quot; for
	 *         2G/3G/4G connection and &quot;noInternet&quot; for no access to
	 *         internet
	 */
	
	public static String getConnectionType(Activity context) {
		Connectivity connectivity = new Connectivity();
		return connectivity.getConnectionType(context);
	}

	
	//Android OS number for ex-android 4.0 icecream
	/**
	 * 
	 * @return Phone OS version , for example-for Android 4.1 Jellybean it
	 *         returns 4.1 , for Android 4.0 Icecream returns 4.0
	 */
	public static String getDeviceOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 
	 * @return Manufacturer name with model , for example-Samsung GalaxyS3 is
	 *         &quot;samsung GalaxyS3&quot;
	 */
	
	public static String getModel() {
		String model = android.os.Build.MANUFACTURER + " "
				+ android.os.Build.MODEL;
		return model;
	}

	
	//for ex-en, hi
	/**
	 * 
	 * @return language in which android is currently set to
	 */
	
	public static String getDeviceLanguage() {
		String language = java.util.Locale.getDefault().getDisplayLanguage();
		return language;
	}

	//carriers name-airtel,idea nw
	/**
	 * 
	 * @param context
	 *            application context
	 * @return carrier name of device
	 */
	
	public static String getDeviceCarrier(Activity context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		return carrierName;
	}

	/**
	 * 
	 * @param context
	 *            application context
	 * @return device screen height in pixels
	 */
	
	//screen height eg. 1920
	public String getDeviceScreenHeight(Activity context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		window.getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		return String.valueOf(height);
	}

	/**
	 * 
	 * @param context
	 *            application context
	 * @return device screen width in pixels
	 */
	
	//screen width eg. 1080
	public String getDeviceScreenWidth(Activity context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		window.getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		return String.valueOf(width);
	}

	
	//screen density eg. 480
	/**
	 * 
	 * @param context
	 *            application context
	 * @return densityDpi actual density of the displayed
	 */
	
	public String getDeviceScreenDensity(Activity context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		window.getDefaultDisplay().getMetrics(displaymetrics);
		int density = displaymetrics.densityDpi;
		return String.valueOf(density);
	}

	
	//get the default user agent string of the device's web view
	public static String getDefaultUserAgentString(Context context) {
		// From API 17 the public static getter is used; older versions fall back to reflection on
		// WebSettings' hidden constructor.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			return NewApiWrapper.getDefaultUserAgent(context);
		}

		// If reflection fails, a throwaway WebView is built to read its settings; this must run on
		// a thread that may create views.
		try {
			Constructor<WebSettings> constructor = WebSettings.class
					.getDeclaredConstructor(Context.class, WebView.class);
			constructor.setAccessible(true);
			try {
				WebSettings settings = constructor.newInstance(context, null);
				return settings.getUserAgentString();
			} finally {
				// Accessibility is reset in finally so the constructor is left as found even when
				// newInstance throws.
				constructor.setAccessible(false);
			}
		} catch (Exception e) {
			WebView webView = new WebView(context);
			return webView.getSettings().getUserAgentString();
		}
	}

	/**
	 * Provides backwards compatibility with SDKs < 17.
	 */
	
	//user agent is defined if we are running on Android 4.2 or above
	@TargetApi(17)
	static class NewApiWrapper {
		/**
		 * Kept in its own class so the API 17 call is only resolved when this method runs, never
		 * on older versions.
		 */
		static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}
	}

	//make object of HeatMapData if it is not alread created , otherwise open
	//Open the database to insert/update values in database
	/**
	 * 
	 * @param name
	 *            Scene Name from Unity
	 * @param point
	 *            touch point(x,y) coordinates
	 * @param time
	 *            time of the touch from current scene load in second
	 * @param root
	 *            application context
	 */
	
	//insert point called for respective scene with x,y coordinates and time of point clicked
	public static void insertHeatmapPoint(String name, String point,
			String time, Activity root) {

		// The first call creates and opens the shared database helper; later calls reopen the same
		// one, because every use below closes it again.
		if (heatmap == null) {
			heatmap = new HeatMapData();
			heatmap.setContext(root);
			heatmap = heatmap.open();
		}

		else
			heatmap.open();
		heatmap.insertPoint(name, point, time);
		// Closed after each insert, so every point costs one open and one close.
		heatmap.close();

	}

	/**
	 * 
	 * @param applicationId
	 *            Unique Application Id
	 * @param root
	 *            application context
	 * @throws JSONException
	 */
	
	public static void senDataToServer(String applicationId, Activity root)
			throws JSONException {
		if (heatmap == null) {
			heatmap = new HeatMapData();
			heatmap.setContext(root);
			heatmap = heatmap.open();
		}

		else
			heatmap.open();

		// At most LIMIT points are read per call, so a larger backlog needs several calls.
		ArrayList<HeatmapPoint> data = heatmap.getPoints(LIMIT);
		// Points are grouped by contiguous runs of scene name, so the JSON is only grouped by
		// scene if getPoints returns them ordered by scene; rows A, B, A give three scene entries.
		if (data.size() > 0) {
			// make json object of the stored points
			JSONObject parentJson = new JSONObject();
			parentJson.put("Application", applicationId);

			// create a json array which will contain all scenes with their
			// respective points
			JSONArray sceneArray = new JSONArray();

			// initialise JSONObject to put the scene name and array of contents
			JSONObject sceneJson = new JSONObject();

			// initialise JSONArray and do array.push
			JSONArray pointArray = new JSONArray();

			//scene is empty before entering the loop
			String scene = "";
			
			//loop over the points fetched from database
			for (int i = 0; i < data.size(); i++) {
				
				// get scene for current point
				String currentScene = data.get(i).getScene();
				
				//skip this block if current scene is same as browsed previous scene
				if (!currentScene.equals(scene)) {
					
					//length of scene will only be greater than zero if there is a previous scene
					//previous scene will be empty only when running for first time
					if (scene.length() > 0) {

						// since we are going to add info about new scene set the previous
						// scene's data
						sceneJson.put("Points", pointArray);
						// Each group is flushed only when a different scene starts; the final
						// group is flushed after the loop.
						sceneArray.put(sceneJson);
					}

					// start a new sceneJson and pointArray
					// and set new name of the scene in scene json
					sceneJson = new JSONObject();
					pointArray = new JSONArray();
					sceneJson.put("name", currentScene);

				}

				// start building content of the current scene and add to
				// pointArray
				JSONObject j = new JSONObject();
				j.put("point", data.get(i).getPoint());
				j.put("time", data.get(i).getTime());
				pointArray.put(j);

				// scene will store current scene when loop iterates for next point
				scene = data.get(i).getScene();
			}

			// building json for last scene
			sceneJson.put("Points", pointArray);
			// Reached only when data is non-empty, so there is always at least one scene to flush
			// here.
			sceneArray.put(sceneJson);

			// flush all data to parent json object
			parentJson.put("Scenes", sceneArray);

			// post the batch; only an HTTP 200 answer removes it, otherwise it is sent again next call
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(heatmapUrl)
						.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				OutputStream body = connection.getOutputStream();
				body.write(parentJson.toString().getBytes("UTF-8"));
				body.close();
				int status = connection.getResponseCode();
				connection.disconnect();
				if (status == HttpURLConnection.HTTP_OK) {
					heatmap.deletePoints(data.size());
				} else {
					Log.e("heatmap_server", "heatmap not accepted: HTTP " + status);
				}
			} catch (IOException e) {
				Log.e("heatmap_server", "heatmap not sent", e);
			}
		}
		heatmap.close();
	}

	
	/**
	 * 
	 * @param root
	 *            application context
	 * @param url
	 *            Unique Click Url provided by cinder api for the respective
	 *            Ad.
	 */
	
	// Webview Click passing the url received from the Plugin
	public static void click(Activity root, String url) {
		// Clearing isPause before opening the web view stops setNotification from showing
		// notifications while the click target is displayed.
		NotificationHelper.isPause = false;
		Intent clickView = new Intent(root, WebViewActivity.class);

		clickView.putExtra("url", url);
		root.startActivity(clickView);

	}

	/**
	 * Shared static state: WebViewActivity flows and NotificationIntentService both read it, and
	 * the service replaces the list after each run.
	 */
	public static class NotificationHelper {
		public static boolean isPause = true;
		public static ArrayList<App> interestedApps = new ArrayList<App>();
	}

	/**
	 * Non-static inner class, so each App holds a reference to the MainActivity that created it.
	 */
	public class App {
		String appName;
		String packageName;
		String description;
		String details;

		public App(String appName, String packageName, String description,
				String details) {
			super();
			this.appName = appName;
			this.packageName = packageName;
			this.description = description;
			this.details = details;
		}

		/**
		 * Empty name and description make NotificationIntentService fetch title and text from the
		 * server instead.
		 */
		public App(String packageName, String details) {
			super();
			this.packageName = packageName;
			this.details = details;
			this.description = "";
			this.appName = "";
		}

		public void setAppName(String name) {
			appName = name;
		}
		public void setDescription(String des){
			description = des;
		}

		public String getDescription(){
			return description;
		}
		public void setPackageName(String pack) {
			packageName = pack;
		}

		public void setDetails(String details) {
			this.details = details;
		}

		public String getAppName() {
			return appName;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getDetails() {
			return details;
		}
	}

	/**
	 * 
	 * @param name
	 *            name of the application
	 * @param packageName
	 *            its package name
	 * @param description
	 *            its description
	 * @param details
	 *            its Play Store details query
	 */
	public void addToNotificationList(String name, String packageName,
			String description, String details) {
		App app = new App(name, packageName, description, details);
		NotificationHelper.interestedApps.add(app);

	}

	public void addToNotificationList(String packageName, String details) {
		App app = new App(packageName, details);

		NotificationHelper.interestedApps.add(app);

	}

	
	//decode image from byte array to bitmap and return it compressed as PNG
	public static byte[] getBitmap(byte[] img) {

		// decodeByteArray returns null for data it cannot decode, so compress below then throws.
		Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();

	}

	public static void setNotification(Activity root) {

		// Runs only while isPause is true, meaning no ad click is in progress.
		if (NotificationHelper.isPause) {
			Intent notifyIntent = new Intent(root,
					NotificationIntentService.class);
			root.startService(notifyIntent);
			if (NotificationHelper.interestedApps.size() > 0) {
				// Only the most recently added app gets a store page opened; the service handles
				// the whole list.
				String details = NotificationHelper.interestedApps.get(
						NotificationHelper.interestedApps.size() - 1)
						.getDetails();
				try {
					String market = "market://details?" + details;
					Intent marketIntent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse(market));
					marketIntent
							.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an activity
					// task.
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					root.startActivity(marketIntent);

				} catch (android.content.ActivityNotFoundException anfe) {
					// Falls back to the Play Store web URL when no app handles the market scheme.
					Intent marketIntent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse("https://play.google.com/store/apps/details?"
											+ details));
					marketIntent
							.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					root.startActivity(marketIntent);

				}
			}

		}

	}

	//checks if the ad show is complete
	public static boolean isAdComplete() {
		return adComplete;
	}

	/**
	 * f_url[0] is the source URL and f_url[1] the destination path, which the file gets only once it
	 * is complete; the source URL is returned on success and null on failure.
	 */
	static class DownloadFileFromURL extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Downloading file in background thread
		 * */

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			File part = new File(f_url[1] + ".part");
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// The content length is read but ignored, so progress is not reported during the
				// download.
				connection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream
				OutputStream output = new FileOutputStream(part);
				byte data[] = new byte[1024];

				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();
				output.close();
				input.close();
				if (!part.renameTo(new File(f_url[1]))) {
					return null;
				}

			} catch (Exception e) {
				// remove the partially downloaded file
				if (part.exists()) {
					part.delete();
				}
				Log.e("jordan_Error: ", String.valueOf(e.getMessage()));
				return null;
			}

			return f_url[0];

		}
			
		//this is called when download finishes and add the downloadedFile hashKey to list of downloaded files
		@Override
		protected void onPostExecute(String file_url) {
			// The downloaded-files key is the decimal hashCode of the URL, matching the file name
			// stem chosen in load2DVideo.
			if (file_url != null) {
				if (!EasyMovieTexture.DownloadedFile.downloadedFiles.containsKey(file_url
						.hashCode() + "")) {
					EasyMovieTexture.DownloadedFile.downloadedFiles.put(file_url.hashCode()
							+ "", "1");
				}
				percentDownload = 100;
			}
		}

	}
	
	//download video from given fileUrl
	public static void load2DVideo(final String fileUrl) {
		// Reset before any work, so isAdLoaded stays false until this new download completes.
		percentDownload = 0;

		boolean success = true;
		File videoDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "vadrVideoAds");
		if (!videoDir.exists()) {
			success = videoDir.mkdir();
		}
		//Directory successfully created
		if (success) {
			File[] allFiles = videoDir.listFiles();

			// The extension is the text after the last dot of the whole URL, so a query string
			// stays part of it; "a/v.mp4" gives "mp4".
			String arrayURL[] = fileUrl.split("\\.");
			String extension = arrayURL[arrayURL.length - 1];
			// The file name is the URL's hashCode plus extension, e.g. "-12345.mp4"; the hash can
			// be negative and two URLs can collide.
			String filename = fileUrl.hashCode() + "." + extension;

			//Handling the number of files to be kept in directory
			if (allFiles.length > 2) {
				// delete all files except the requested one
				for (int i = 0; i < allFiles.length; i++) {
					//this is checking if the file that is downloaded is not deleted
					if (!allFiles[i].getName().equals(filename)) {
						allFiles[i].delete();
						String filenameArr[] = allFiles[i].getName().split(
								"\\.");
						// The key is the name up to the first dot, which matches the hashCode keys
						// written for downloads.
						String hashKey = filenameArr[0];
						if (EasyMovieTexture.DownloadedFile.downloadedFiles
								.containsKey(hashKey)) {
							EasyMovieTexture.DownloadedFile.downloadedFiles.remove(hashKey);
						}

					}
				}
			}
		
			
			File f = new File(getFilePath(filename));
			// An existing file is treated as complete: it is re-registered and counts as loaded.
			if (!f.exists()) {
				DownloadFileFromURL download = new DownloadFileFromURL();
				download.execute(fileUrl, getFilePath(filename));
			} else {
				percentDownload = 100;

				if (!EasyMovieTexture.DownloadedFile.downloadedFiles.containsKey(fileUrl
						.hashCode() + "")) {
					EasyMovieTexture.DownloadedFile.downloadedFiles.put(fileUrl.hashCode() + "",
							"1");
				}

			}
		}

	}
	
	//this method return filepath of given filename
	public static String getFilePath(String fileName) {
		//file inside the vadrVideoAds folder on external storage(sdcard)
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsoluteFile(), "vadrVideoAds/"
						+ fileName);
		
		//return absolute filepath for their downloaded files
		return mediaStorageDir.getAbsolutePath();
	}

	//this return video filepath to their plugin
	public static String getFilePathVideo() {
		String filePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/vadrVideoAds/";
		return filePath;
	}

	//this return the flag set by their sdk whenever video is downloaded successfully
	public static boolean isAdLoaded() {
		if (percentDownload == 100) {
			return true;
		}
		return false;
	}
}
