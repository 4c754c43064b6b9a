package com.evvelio.unitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the advertising id and the limit-ad-tracking setting from Google Play services by binding
 * to its advertising id service. Must not be called on the main thread, which delivers the binding.
 */
public class AdvertisingIdClientInfo {

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// Capacity 1 and offer, not put: the main thread that delivers the binding never blocks,
		// and a second connection's binder is dropped.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services is not available");
		}
		try {
			// Blocks until the main thread delivers onServiceConnected, so a call on the main
			// thread never returns.
			IBinder binder = binders.take();
			// The first call code returns the advertising id as a string.
			Parcel reply = transact(binder, IBinder.FIRST_CALL_TRANSACTION, false);
			String id = reply.readString();
			reply.recycle();
			// The next call carries an int argument of 1 and returns the setting as an int,
			// non-zero meaning limited.
			reply = transact(binder, IBinder.FIRST_CALL_TRANSACTION + 1, true);
			boolean limitAdTracking = reply.readInt() != 0;
			reply.recycle();
			return new AdInfo(id, limitAdTracking);
		} finally {
			// Unbinds even when a call throws.
			context.unbindService(connection);
		}
	}

	// Sends one call of the advertising id interface; the reply is positioned past its exception
	// header, and the caller recycles it.
	private static Parcel transact(IBinder binder, int code, boolean withArgument)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The service checks this token against DESCRIPTOR before reading any argument.
			data.writeInterfaceToken(DESCRIPTOR);
			if (withArgument) {
				data.writeInt(1);
			}
			binder.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} finally {
			data.recycle();
		}
	}
}
