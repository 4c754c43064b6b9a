/*
 * Tests what happens after an ad click, driving the real activities under Robolectric. Each test
 * starts from a freshly set-up MainActivity, and the click helper turns its ad click into a
 * running WebViewActivity. One test checks that the clicked URL is loaded. Another feeds the GL
 * callbacks and a rotation-vector reading by hand to dwell on the close button. A third fires the
 * page's download listener and completion broadcasts to check the download request and its
 * notification.
 */
package com.evvelio.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;

/** The ad click: the page in GL, its gaze buttons and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	private MainActivity game;

	@Before
	public void startGame() {
		Host.reset();
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Robolectric records a started activity instead of launching it, so the intent
	 * MainActivity.click sent is taken from the game and used to build and fully set up the
	 * WebViewActivity.
	 */
	private ActivityController<WebViewActivity> click(String url) {
		MainActivity.click(game, url);
		return Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	@Test
	public void clickShowsThePage() {
		WebViewActivity page = click("https://ads.example/click/42").get();
		assertEquals("https://ads.example/click/42", shadowOf(page.webView).getLastLoadedUrl());
		assertFalse(MainActivity.NotificationHelper.isPause);
	}

	// a rotation vector that turns the device's view (-z) to the scene point (x, y, z)
	private static float[] lookAt(float x, float y, float z) {
		// the sensor's world has z up and y where the scene has -z
		float n = (float) Math.sqrt(x * x + y * y + z * z);
		// This is a shortest-arc quaternion left unnormalized: the axis part comes from the cross
		// product of the view direction and the target, and w from 1 plus their dot product. For
		// example, lookAt(0, 0, -1) gives q = {1, 0, 0, 1}, which normalizes to {0.707, 0, 0,
		// 0.707}: 90° about x, turning -z onto sensor y, which is scene -z.
		float[] q = { -z / n, -x / n, 0, 1 - y / n };
		// q[2] is always 0, so it is left out of the length.
		float m = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[3] * q[3]);
		return new float[] { q[0] / m, q[1] / m, 0, q[3] / m };
	}

	@Test
	public void gazeOnCloseFinishesOnceTheBarIsFull() {
		ActivityController<WebViewActivity> controller = click("https://ads.example/");
		WebViewActivity page = controller.get();
		// The GL callbacks are called directly with null arguments, with a 1920x1080 surface.
		page.onSurfaceCreated(null, null);
		page.onSurfaceChanged(null, 1920, 1080);
		Canvas screen = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		page.webView.draw(screen);
		page.webView.draw(screen);
		// The gaze is aimed at the scene point (1.53, -7, -3.7), where this test expects the close
		// button.
		page.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
				.setValues(lookAt(1.53f, -7f, -3.7f)).build());

		page.onDrawFrame(null);
		// Idling, then drawing a frame, places the fill time between 1500 ms and 2100 ms of steady
		// gaze.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		page.onDrawFrame(null);
		assertFalse(page.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		page.onDrawFrame(null);
		assertTrue(page.isFinishing());

		controller.pause().stop().destroy();
		// The flag was false after the click, so tearing the page down is what sets it.
		assertTrue(MainActivity.NotificationHelper.isPause);
	}

	/** The host's download manager, answering the type of a finished download as the device does. */
	@Implements(DownloadManager.class)
	public static class ShadowFinishedDownloads extends ShadowDownloadManager {
		@Implementation
		protected String getMimeTypeForDownloadedFile(long id) {
			// Every id gets the same type as the one the page offers below.
			return "application/pdf";
		}
	}

	@Test
	@Config(shadows = ShadowFinishedDownloads.class)
	public void offeredFileIsDownloadedAndNotified() {
		WebViewActivity page = click("https://ads.example/").get();
		// With no content disposition given, the title asserted below matches the URL's last path
		// segment.
		shadowOf(page.webView).getDownloadListener().onDownloadStart(
				"https://ads.example/files/brochure.pdf", "agent", null, "application/pdf", 100);

		// This takes the first stored value, so it relies on this download being the only entry in
		// that preferences file.
		long id = (Long) page.getSharedPreferences("VadrFileDownloader", 0).getAll().values().iterator().next();
		DownloadManager.Request request = shadowOf(page.getSystemService(DownloadManager.class)).getRequest(id);
		assertEquals("brochure.pdf", shadowOf(request).getTitle());
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		ShadowNotificationManager notifications = shadowOf(page.getSystemService(NotificationManager.class));
		// a failed download has no file to open, so it gets no notification
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		page.sendBroadcast(complete);
		// Idling runs the queued receiver before the notification is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notifications.getNotification(12345));

		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		page.sendBroadcast(complete);
		shadowOf(Looper.getMainLooper()).idle();

		String title = shadowOf(notifications.getNotification(12345)).getContentTitle().toString();
		// The title is passed as the failure message so a mismatch shows it.
		assertTrue(title, title.endsWith(" downloaded"));
	}
}
