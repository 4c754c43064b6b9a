/*
 * Runs the plugin's calls in the order a game would, numbering each printed step from 1 to 11, and
 * shares one AdNetworkServer over a temporary directory between them until the end. Some steps
 * depend on an earlier set-up: heatmapUrl is set before the activity starts, the advertising id
 * service is registered before the lookup, and the click page is built from the intent the game
 * activity started. The page's file download completes through a DownloadManager broadcast handled
 * with ShadowFinishedDownloads in place. Asynchronous results are waited for by running the main
 * looper through Host.idleUntil.
 */
package com.evvelio.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: Unity is not here, so this does the game's part. It launches MainActivity as the
 * game's activity and makes each call the game's scripts make, printing what comes back; the ad
 * network's server and Play services are the stand-ins in stubs/, and Robolectric is the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.ShadowFinishedDownloads.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		File served = Files.createTempDirectory("adnet").toFile();
		// Eight bytes served as trailer.mp4 for the video step.
		Files.write(new File(served, "trailer.mp4").toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		AdNetworkServer server = new AdNetworkServer(Collections.singletonMap("com.puzzle",
				new String[] { "Puzzle Land", "Think fast" }), served);
		MainActivity.heatmapUrl = server.url() + "/heatmap/";
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity plugin = MainActivity.instance();
		System.out.println("1 start: " + game.getLocalClassName() + " resumed");

		// Registered before the lookup; the result arrives through the main looper, so it is run
		// until the limit flag is filled in.
		new AdvertisingIdServiceStandIn("38400000-8cf0-11bd-b23e-10b96e40000d", false).register();
		plugin.getAdvertisingIdInfo(game);
		Host.idleUntil(() -> !MainActivity.getAdvertisingLimitAdTracking().isEmpty());
		System.out.println("2 advertising id: " + MainActivity.getAdvertisingId() + ", limit ad tracking "
				+ MainActivity.getAdvertisingLimitAdTracking());
		System.out.println("3 connection type: " + MainActivity.getConnectionType(game));
		System.out.println("4 device: Android " + MainActivity.getDeviceOsVersion() + ", " + MainActivity.getModel()
				+ ", " + MainActivity.getDeviceLanguage() + ", carrier '" + MainActivity.getDeviceCarrier(game)
				+ "', " + plugin.getDeviceScreenWidth(game) + "x" + plugin.getDeviceScreenHeight(game) + " at "
				+ plugin.getDeviceScreenDensity(game) + " dpi, " + MainActivity.getDefaultUserAgentString(game));

		MainActivity.insertHeatmapPoint("Beach", "120,340", "1.5", game);
		MainActivity.insertHeatmapPoint("Alley", "15,60", "3.0", game);
		MainActivity.insertHeatmapPoint("Beach", "400,80", "4.2", game);
		// open() is called before counting the rows.
		HeatMapData heatmap = HeatMapData.instance().open();
		System.out.println("5 heatmap record: " + heatmap.numberOfRows() + " points stored");
		MainActivity.senDataToServer("demo-app", game);
		System.out.println("6 heatmap send: server got " + server.heatmapPosts + "; "
				+ HeatMapData.instance().open().numberOfRows() + " points left");

		MainActivity.click(game, server.url() + "/files/offer.html");
		// Building the page from the intent the click started hands it the "url" extra, which
		// onCreate loads.
		ActivityController<WebViewActivity> view = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
		WebViewActivity page = view.get();
		System.out.println("7 ad click: the page view loaded " + shadowOf(page.webView).getLastLoadedUrl());
		// Calls the page's DownloadListener directly; the only entry in VadrFileDownloader is the
		// id enqueued for it.
		shadowOf(page.webView).getDownloadListener().onDownloadStart(
				server.url() + "/files/brochure.pdf", "", null, "application/pdf", 0);
		long id = (Long) page.getSharedPreferences("VadrFileDownloader", 0).getAll().values().iterator().next();
		// Marks that request successful and broadcasts its completion; the looper run delivers the
		// broadcast, and the test then reads notification 12345.
		shadowOf(shadowOf(page.getSystemService(DownloadManager.class)).getRequest(id))
				.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = game.getSystemService(NotificationManager.class);
		System.out.println("8 page download: notification '"
				+ shadowOf(shadowOf(notifications).getNotification(12345)).getContentTitle() + "'");
		// Destroying the page sets NotificationHelper.isPause to true again, before the install
		// notifications step.
		view.pause().stop().destroy();

		plugin.addToNotificationList("Racer", "com.racer", "Fast cars", "id=com.racer");
		plugin.addToNotificationList("com.puzzle", "id=com.puzzle");
		MainActivity.setNotification(game);
		System.out.println("9 install notifications: store page " + shadowOf(game).getNextStartedActivity().getData());
		Intent started = shadowOf(game).getNextStartedService();
		// Built from the service intent setNotification started and run on the test thread, with
		// vadrUrl aimed at the server.
		NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class, started)
				.create().get();
		service.vadrUrl = server.url() + "/getappdata/details/";
		service.onHandleIntent(started);
		// Notifications 0 and 1: Racer from its own text, Puzzle Land from the server.
		for (int i = 0; i < 2; i++) {
			Notification shown = shadowOf(notifications).getNotification(i);
			System.out.println("  '" + shadowOf(shown).getContentTitle() + "': " + shadowOf(shown).getContentText());
		}

		MainActivity.load2DVideo(server.url() + "/files/trailer.mp4");
		// The download ends asynchronously; the folder then lists the file named from the url's
		// hashCode.
		Host.idleUntil(MainActivity::isAdLoaded);
		System.out.println("10 video ad: loaded " + MainActivity.isAdLoaded() + ", in " + MainActivity.getFilePathVideo()
				+ ": " + String.join(", ", new File(MainActivity.getFilePathVideo()).list())
				+ "; ad complete " + MainActivity.isAdComplete());

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] png = MainActivity.getBitmap(jpeg.toByteArray());
		// Bytes 1 to 3 of a PNG signature read "PNG".
		System.out.println("11 image to PNG: " + jpeg.size() + " JPEG bytes became " + png.length + " bytes starting "
				+ new String(png, 1, 3, "US-ASCII"));
		server.stop();
	}
}
