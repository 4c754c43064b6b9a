// Stand-in for Google Play services' advertising id service, which is not on this host: a Binder
// answering the id call and the limit-ad-tracking call with the values it is given, registered
// where Robolectric's bindService finds it.
package com.evvelio.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

public class AdvertisingIdServiceStandIn extends Binder {
	private final String id;
	private final boolean limitAdTracking;

	public AdvertisingIdServiceStandIn(String id, boolean limitAdTracking) {
		this.id = id;
		this.limitAdTracking = limitAdTracking;
	}

	public void register() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), this);
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(AdvertisingIdClientInfo.DESCRIPTOR);
		reply.writeNoException();
		if (code == FIRST_CALL_TRANSACTION) {
			reply.writeString(id);
		} else {
			data.readInt();
			reply.writeInt(limitAdTracking ? 1 : 0);
		}
		return true;
	}
}
