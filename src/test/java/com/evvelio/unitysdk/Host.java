package com.evvelio.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.EasyMovieTexture.EasyMovieTexture;

import java.util.function.BooleanSupplier;

/** What the Android host does around a game's calls, under Robolectric. */
final class Host {

	// the plugin's statics outlive one Robolectric application: each run starts from their first state
	static void reset() {
		MainActivity.heatmap = null;
		MainActivity.LIMIT = 20;
		MainActivity.percentDownload = 0;
		MainActivity.googleAdvertiserId = "";
		MainActivity.googleLimitAdTracking = "";
		MainActivity.NotificationHelper.isPause = true;
		MainActivity.NotificationHelper.interestedApps.clear();
		EasyMovieTexture.DownloadedFile.downloadedFiles.clear();
	}

	// runs the main looper, which delivers bindings and finished downloads, for at most 5 seconds
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms make the 5 seconds. On time-out it returns quietly, and the caller's
		// assertions report the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
