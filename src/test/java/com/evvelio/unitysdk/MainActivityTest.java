/*
 * Tests of MainActivity's device-facing calls under Robolectric: launcher and resources, device
 * facts read from shadowed Build, telephony and display settings, connection type per active
 * network, the advertising id read from a service registered by AdvertisingIdServiceStandIn, and
 * image conversion. Each test resets the plugin's statics through Host and sets up a fresh
 * MainActivity.
 */
package com.evvelio.unitysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;

	@Before
	public void startGame() {
		Host.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void gameActivityIsTheLauncherWithTheManifestsResources() {
		String pkg = activity.getPackageName();
		assertEquals(MainActivity.class.getName(),
				activity.getPackageManager().getLaunchIntentForPackage(pkg).getComponent().getClassName());
		// getIdentifier returns 0 when no resource has that name and type.
		assertNotEquals(0, activity.getResources().getIdentifier("app_icon", "drawable", pkg));
		assertNotEquals(0, activity.getResources().getIdentifier("loadingbar8", "raw", pkg));
	}

	@Test
	@Config(qualifiers = "en-rUS-w360dp-h640dp-xxhdpi")
	public void deviceFactsAreReadFromTheDevice() {
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("GalaxyS3");
		ShadowBuild.setVersionRelease("4.1");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("airtel");

		assertEquals("4.1", MainActivity.getDeviceOsVersion());
		assertEquals("samsung GalaxyS3", MainActivity.getModel());
		assertEquals("English", MainActivity.getDeviceLanguage());
		assertEquals("airtel", MainActivity.getDeviceCarrier(activity));
		MainActivity plugin = MainActivity.instance();
		assertEquals("1920", plugin.getDeviceScreenHeight(activity));
		assertEquals("1080", plugin.getDeviceScreenWidth(activity));
		assertEquals("480", plugin.getDeviceScreenDensity(activity));
		assertNotNull(MainActivity.getDefaultUserAgentString(activity));
	}

	@Test
	public void connectionTypeFollowsTheActiveNetwork() {
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		String[] answers = new String[3];
		// -1 stands for no active network: a null NetworkInfo, which maps to "noInternet".
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1 };
		for (int i = 0; i < 3; i++) {
			shadowOf(manager).setActiveNetworkInfo(types[i] < 0 ? null : ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
			answers[i] = MainActivity.getConnectionType(activity);
		}
		assertArrayEquals(new String[] { "wifi", "cellular", "noInternet" }, answers);
	}

	@Test
	public void advertisingIdComesFromPlayServices() throws Exception {
		new AdvertisingIdServiceStandIn("38400000-8cf0-11bd-b23e-10b96e40000d", true).register();
		MainActivity.instance().getAdvertisingIdInfo(activity);
		// The binding arrives through the main looper, so it is run until the limit flag is no
		// longer empty; a true flag is reported as "1".
		Host.idleUntil(() -> !MainActivity.getAdvertisingLimitAdTracking().isEmpty());
		assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", MainActivity.getAdvertisingId());
		assertEquals("1", MainActivity.getAdvertisingLimitAdTracking());
	}

	@Test
	public void advertisingIdStaysEmptyWithoutPlayServices() throws Exception {
		// With the action unbindable, bindService fails; idling with a condition that is never
		// true runs the full 5 seconds, so a late result would still show, and the id stays as
		// Host.reset left it.
		shadowOf(activity.getApplication())
				.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		MainActivity.instance().getAdvertisingIdInfo(activity);
		Host.idleUntil(() -> false);
		assertEquals("", MainActivity.getAdvertisingId());
	}

	@Test
	public void anyImageComesBackAsPng() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] png = MainActivity.getBitmap(jpeg.toByteArray());
		// The output starts with the PNG signature and keeps the 3-pixel width of the JPEG it came
		// from.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
	}
}
