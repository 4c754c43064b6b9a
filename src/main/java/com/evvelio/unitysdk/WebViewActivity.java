package com.evvelio.unitysdk;

import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Surface;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows an ad's click page (the intent's "url") in GL: MyWebViewClass draws the page into a
 * Surface on an external texture, webViewCylinder shows it around the viewer, the head orientation
 * turns the view, and gazing at one of LoadingBar's buttons fills its bar and then zooms out, goes
 * back, closes or zooms in.
 */
public class WebViewActivity extends Activity implements GLSurfaceView.Renderer,
		SensorEventListener, DownloadListener {

	// width in pixels of the page's texture; its height follows the cylinder's ratio
	public static final int DEFAULT_TEXTURE_WIDTH = 1024;
	// how long a gaze takes to fill a button's loading bar
	static final long GAZE_MILLIS = 2000;
	// LoadingBar picks the button's quad by this prime, in the order of buttons
	private static final int[] BUTTON_PRIMES = { 2, 3, 5, 7 };

	public WebViewCylinder webViewCylinder = new WebViewCylinder();
	MyWebViewClass webView;
	private GLSurfaceView glView;
	private SensorManager sensorManager;
	private final LoadingBar loadingBar = new LoadingBar();
	// the gaze buttons' quads: zoom out, back, close, zoom in
	private final float[][] buttons = { loadingBar.verticesZoomOut, loadingBar.verticesBack,
			loadingBar.verticesClose, loadingBar.verticesZoomIn };

	private int pageTexture;
	private SurfaceTexture surfaceTexture;
	/**
	 * Written on the GL thread and read by the page's drawing on the UI thread.
	 */
	private volatile Surface surface;
	private Canvas surfaceCanvas;

	// world (x east, y north, z up) to device, from the rotation vector sensor
	private final float[] headView = new float[16];
	// the scene (y up, -z ahead) to the sensor's world
	private final float[] sceneToWorld = { 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1 };
	private final float[] projection = new float[16];
	private final float[] view = new float[16];
	private final float[] mvp = new float[16];
	private final float[] textureMatrix = new float[16];

	private int gazedButton = -1;
	private long gazeStart;
	private boolean gazeActed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Matrix.setIdentityM(headView, 0);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		webView = new MyWebViewClass(this);
		webView.setWebViewActivity(this);
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(this);
		FrameLayout layout = new FrameLayout(this);
		// the page stays in the layout so that it draws, under the GL view
		layout.addView(webView, new FrameLayout.LayoutParams(DEFAULT_TEXTURE_WIDTH,
				DEFAULT_TEXTURE_WIDTH));
		webView.doUpdate();

		glView = new GLSurfaceView(this);
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(this);
		layout.addView(glView);
		setContentView(layout);

		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		// Without this sensor, headView stays the identity set in onCreate and the view never
		// turns.
		Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotation != null) {
			sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// notifications may show again once the click page is gone
		MainActivity.NotificationHelper.isPause = true;
	}

	// the canvas the page draws into, or null until the GL side made the surface
	Canvas onDrawViewBegin() {
		surfaceCanvas = surface == null ? null : surface.lockCanvas(null);
		return surfaceCanvas;
	}

	void onDrawViewEnd() {
		// Posts only a canvas that Begin actually locked, and each one only once.
		if (surfaceCanvas != null) {
			surface.unlockCanvasAndPost(surfaceCanvas);
			surfaceCanvas = null;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Runs again whenever the GL context is recreated, so every GL object is made anew here.
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		pageTexture = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pageTexture);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
		surfaceTexture = new SurfaceTexture(pageTexture);
		// The buffer takes the page view's layout height, so the two must agree for the page to
		// fill the texture.
		surfaceTexture.setDefaultBufferSize(DEFAULT_TEXTURE_WIDTH, webView.getLayoutParams().height);
		surface = new Surface(surfaceTexture);
		webViewCylinder.onCreate();
		loadingBar.onCreate(this);
		// The page may have drawn before the surface existed and got no canvas, so it draws again
		// now.
		webView.postInvalidate();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// A 90 degree vertical field of view; the far plane at 100 keeps the cylinder of radius 8
		// in view.
		Matrix.perspectiveM(projection, 0, 90f, (float) width / height, 0.1f, 100f);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Latches the page's newest frame. Its transform can change with each frame, so it is read
		// after this.
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(textureMatrix);
		// The sensor callback writes headView on another thread, and the lock keeps a half-written
		// matrix out of the frame.
		synchronized (headView) {
			Matrix.multiplyMM(view, 0, headView, 0, sceneToWorld, 0);
		}
		Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
		webViewCylinder.draw(mvp, textureMatrix, pageTexture);

		int button = gazedButton();
		long now = SystemClock.uptimeMillis();
		// A new target, including looking away (-1), restarts the gaze clock and allows one more
		// action.
		if (button != gazedButton) {
			gazedButton = button;
			gazeStart = now;
			gazeActed = false;
		}
		if (button >= 0 && !gazeActed) {
			// frame k of the bar, 1 to 8 over GAZE_MILLIS, chosen by LoadingBar from the power
			int k = (int) Math.min(8, 1 + (now - gazeStart) * 7 / GAZE_MILLIS);
			loadingBar.Draw(mvp, this, (int) Math.pow(BUTTON_PRIMES[button], k));
			// The action fires once, at the last frame; the bar is not drawn again until the gaze
			// changes.
			if (k == 8) {
				gazeActed = true;
				act(button);
			}
		}
	}

	// the button whose quad the centre of the view rests on, or -1
	private int gazedButton() {
		// the view's forward direction (0, 0, -1) taken back into the scene
		float x = -view[2], y = -view[6], z = -view[10];
		for (int i = 0; i < buttons.length; i++) {
			// corners 0 and 3 are opposite; every corner has the quad's y
			float[] quad = buttons[i];
			// Scales the forward ray to reach the quad's plane. Looking level makes y zero; float
			// division then gives an infinity or NaN, no bounds test passes, and no button is hit.
			float t = quad[1] / y;
			// The hit point must lie between corner 0 (least x, greatest z) and corner 3 (greatest
			// x, least z); t > 0 keeps buttons behind the viewer out.
			if (t > 0 && x * t >= quad[0] && x * t <= quad[9] && z * t <= quad[2]
					&& z * t >= quad[11]) {
				return i;
			}
		}
		return -1;
	}

	private void act(final int button) {
		// This is called from the GL thread, while the WebView and finish are driven on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (button) {
				case 0:
					webView.zoomOut();
					break;
				case 1:
					webView.goBack();
					break;
				case 2:
					finish();
					break;
				default:
					webView.zoomIn();
				}
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (headView) {
			// row-major device-to-world, so read as GL's column-major it is world-to-device
			SensorManager.getRotationMatrixFromVector(headView, event.values);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// hands a file the page offers to the DownloadManager, recorded for DownLoadCompleteReceiver
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(name);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
		DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		long id = manager.enqueue(request);
		// Each download id is stored under its own decimal string, e.g. id 42 under "42".
		getSharedPreferences("VadrFileDownloader", MODE_PRIVATE).edit()
				.putLong(String.valueOf(id), id).apply();
		DownLoadCompleteReceiver.myDm = manager;
	}
}
