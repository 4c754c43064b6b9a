/*
 * Tests of the plugin's jobs that store data and talk to a server, run against a local
 * AdNetworkServer under Robolectric: heatmap points kept in HeatMapData and posted in batches,
 * install notifications built by NotificationIntentService, and video ads downloaded into the
 * video folder. Each test starts from Host.reset(), a freshly set-up MainActivity and a server
 * over a new temporary directory, with MainActivity.heatmapUrl aimed at the server's heatmap path,
 * and the server is stopped after each test. The tests call the plugin's statics, run the main
 * looper where work finishes asynchronously, and then check both what the server received and what
 * is left on the device.
 */
package com.evvelio.unitysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.EasyMovieTexture.EasyMovieTexture;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The jobs that keep data on the device and talk to the ad network's server. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkJobsTest {
	private MainActivity activity;
	private AdNetworkServer server;
	/**
	 * Directory the server reads files from; a file written here as "ad.mp4" is fetched at
	 * server.url() + "/files/ad.mp4".
	 */
	private File served;

	@Before
	public void startGameAndServer() throws Exception {
		// Reset comes before the activity is built, because the plugin's statics outlive one test
		// and the activity must start from their first state.
		Host.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		served = Files.createTempDirectory("served").toFile();
		// The server knows one package, com.puzzle, with a name and a text; the notification test
		// expects these as the title "Install Puzzle Land Now!" and the content text.
		server = new AdNetworkServer(Collections.singletonMap("com.puzzle",
				new String[] { "Puzzle Land", "Think fast" }), served);
		MainActivity.heatmapUrl = server.url() + "/heatmap/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Scenes of at most 100 stored points, in the order getPoints returns them.
	 */
	private List<String> storedScenes() {
		List<String> scenes = new ArrayList<String>();
		for (HeatmapPoint point : HeatMapData.instance().open().getPoints(100)) {
			scenes.add(point.getScene());
		}
		return scenes;
	}

	@Test
	public void heatmapPointsAreKeptByScene() {
		MainActivity.insertHeatmapPoint("Beach", "1,2", "0.5", activity);
		MainActivity.insertHeatmapPoint("Alley", "3,4", "1.5", activity);
		MainActivity.insertHeatmapPoint("Beach", "5,6", "2.5", activity);
		// Inserted as Beach, Alley, Beach but read back as Alley, Beach, Beach, so the store
		// returns points ordered by scene name.
		assertEquals(Arrays.asList("Alley", "Beach", "Beach"), storedScenes());
		assertEquals(3, HeatMapData.instance().numberOfRows());
		HeatMapData.instance().Reset();
		assertEquals(0, HeatMapData.instance().numberOfRows());
	}

	@Test
	public void heatmapIsSentInBatchesGroupedByScene() throws Exception {
		MainActivity.insertHeatmapPoint("Beach", "1,2", "0.5", activity);
		MainActivity.insertHeatmapPoint("Beach", "5,6", "2.5", activity);
		MainActivity.insertHeatmapPoint("Alley", "3,4", "1.5", activity);
		// With three points and LIMIT 2, one send carries two points in scene order: Alley (3,4)
		// and one Beach point, grouped into two scenes, leaving one Beach row.
		MainActivity.LIMIT = 2;

		MainActivity.senDataToServer("app-7", activity);
		// heatmapPosts keeps each body the server received, in order, as JSON text.
		JSONObject sent = new JSONObject(server.heatmapPosts.get(0));
		assertEquals("app-7", sent.getString("Application"));
		JSONArray scenes = sent.getJSONArray("Scenes");
		assertEquals(2, scenes.length());
		assertEquals("Alley", scenes.getJSONObject(0).getString("name"));
		assertEquals("3,4", scenes.getJSONObject(0).getJSONArray("Points").getJSONObject(0).getString("point"));
		assertEquals("Beach", scenes.getJSONObject(1).getString("name"));
		assertEquals(Arrays.asList("Beach"), storedScenes());

		// The second send posts the remaining Beach point, so two posts in all and no rows left.
		MainActivity.senDataToServer("app-7", activity);
		assertEquals(2, server.heatmapPosts.size());
		assertEquals(0, HeatMapData.instance().numberOfRows());
	}

	@Test
	public void heatmapStaysWhenTheServerRefusesIt() throws Exception {
		MainActivity.insertHeatmapPoint("Beach", "1,2", "0.5", activity);
		// A path the server does not serve; the test expects the point to stay stored when its
		// post is not accepted.
		MainActivity.heatmapUrl = server.url() + "/unknown/";
		MainActivity.senDataToServer("app-7", activity);
		assertEquals(1, HeatMapData.instance().numberOfRows());
	}

	@Test
	public void installNotificationsForListedAppsNotInstalled() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.installed";
		// com.installed now counts as installed, so the test expects its entry to open the store
		// page rather than become a notification.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		MainActivity plugin = MainActivity.instance();
		// Four-argument entries carry their own name and text; the two-argument ones give only the
		// package and query, and the test expects their name and text from the server, which knows
		// com.puzzle but not com.unknown.
		plugin.addToNotificationList("Racer", "com.racer", "Fast cars", "id=com.racer");
		plugin.addToNotificationList("com.puzzle", "id=com.puzzle");
		plugin.addToNotificationList("com.unknown", "id=com.unknown");
		plugin.addToNotificationList("Old", "com.installed", "Already here", "id=com.installed");

		MainActivity.setNotification(activity);
		assertEquals("market://details?id=com.installed",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// The service is built from the intent setNotification started and run directly on the
		// test thread, after vadrUrl points it at the server.
		Intent started = shadowOf(activity).getNextStartedService();
		NotificationIntentService service = Robolectric
				.buildService(NotificationIntentService.class, started).create().get();
		service.vadrUrl = server.url() + "/getappdata/details/";
		service.onHandleIntent(started);

		ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));
		// Two notifications: Racer from its own name and text, then Puzzle Land from the server;
		// com.unknown and the installed app give none.
		assertEquals(2, notifications.size());
		Notification local = notifications.getNotification(0);
		assertEquals("Install Racer Now!", shadowOf(local).getContentTitle());
		assertEquals("Fast cars", shadowOf(local).getContentText());
		Notification fetched = notifications.getNotification(1);
		assertEquals("Install Puzzle Land Now!", shadowOf(fetched).getContentTitle());
		assertEquals("Think fast", shadowOf(fetched).getContentText());
		assertNull(notifications.getNotification(3));
	}

	@Test
	public void videoAdIsDownloadedOnceAndOldFilesGo() throws Exception {
		byte[] video = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
		Files.write(new File(served, "ad.mp4").toPath(), video);
		String url = server.url() + "/files/ad.mp4";
		// Three old videos, each on disk and in downloadedFiles, which the test expects both to
		// lose once the new video is stored.
		File folder = new File(MainActivity.getFilePathVideo());
		folder.mkdirs();
		for (String old : new String[] { "11", "22", "33" }) {
			new File(folder, old + ".mp4").createNewFile();
			EasyMovieTexture.DownloadedFile.downloadedFiles.put(old, "1");
		}

		MainActivity.load2DVideo(url);
		// The download ends asynchronously, so the main looper is run until the ad is loaded, for
		// at most 5 seconds.
		Host.idleUntil(MainActivity::isAdLoaded);
		assertTrue(MainActivity.isAdLoaded());
		// The stored name is the url's hashCode followed by ".mp4"; that hash as a string is also
		// the key in downloadedFiles.
		String name = url.hashCode() + ".mp4";
		assertArrayEquals(video, Files.readAllBytes(new File(MainActivity.getFilePath(name)).toPath()));
		assertArrayEquals(new String[] { name }, folder.list());
		assertEquals(Collections.singletonMap(url.hashCode() + "", "1"),
				EasyMovieTexture.DownloadedFile.downloadedFiles);

		// The same url again reports loaded at once, with no looper run in between.
		MainActivity.load2DVideo(url);
		assertTrue(MainActivity.isAdLoaded());
	}

	@Test
	public void videoAdIsNotLoadedWhileItIsStillArriving() throws Exception {
		byte[] video = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
		CountDownLatch rest = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.setExecutor(Executors.newCachedThreadPool());
		// Sends the first 4 of 8 bytes, flushes, then blocks on the latch for up to 5 seconds
		// before sending the rest; the cached pool lets this handler block without stopping the
		// server.
		slow.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, video.length);
			exchange.getResponseBody().write(video, 0, 4);
			exchange.getResponseBody().flush();
			try {
				rest.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseBody().write(video, 4, 4);
			exchange.close();
		});
		slow.start();
		String url = "http://localhost:" + slow.getAddress().getPort() + "/ad.mp4";
		File folder = new File(MainActivity.getFilePathVideo());

		MainActivity.load2DVideo(url);
		// Waits until the partly written file shows in the folder; asking again then must not
		// report the ad as loaded.
		Host.idleUntil(() -> folder.list() != null && folder.list().length > 0);
		MainActivity.load2DVideo(url);
		assertFalse(MainActivity.isAdLoaded());

		rest.countDown();
		CountDownLatch downloadsDone = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this runnable counts down only
		// after the tasks queued before it have ended; the looper run then delivers what they
		// posted to the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(downloadsDone::countDown);
		downloadsDone.await(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		slow.stop(0);
		assertTrue(MainActivity.isAdLoaded());
		String name = url.hashCode() + ".mp4";
		// Only one file ends up in the folder, holding all 8 bytes.
		assertArrayEquals(new String[] { name }, folder.list());
		assertArrayEquals(video, Files.readAllBytes(new File(MainActivity.getFilePath(name)).toPath()));
	}
}
