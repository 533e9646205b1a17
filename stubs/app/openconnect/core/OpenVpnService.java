// Stand-in for the OpenConnect VPN engine's service: makes no tunnel; walks the states (6 disconnected,
// 1 connecting, 5 connected) and tells each bound VPNConnector.
package app.openconnect.core;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;

public class OpenVpnService extends Service {

	final ArrayList<VPNConnector> connectors = new ArrayList<>();
	private int state = 6;

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.hasExtra(getPackageName() + ".UUID")) {
			setState(1);
			// Reaches connected on the next main-looper pass unless stopped first, whereas the
			// real service reports connected only once a tunnel is up.
			new Handler(Looper.getMainLooper()).post(() -> { if (state == 1) setState(5); });
		}
		return START_NOT_STICKY;
	}

	private void setState(int state) {
		this.state = state;
		for (VPNConnector c : new ArrayList<>(connectors)) c.onUpdate(this);
	}

	public int getConnectionState() {
		return state;
	}

	public String getConnectionStateName() {
		return state == 5 ? "Connected" : state == 6 ? "Disconnected" : "Connecting";
	}

	public void startActiveDialog(Activity activity) {
	}

	public void stopVPN() {
		setState(6);
	}
}
