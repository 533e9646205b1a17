// Stand-in for the OpenConnect VPN engine's binding to OpenVpnService.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {

	public OpenVpnService service;
	private final Context context;

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((OpenVpnService.LocalBinder) binder).getService();
			service.connectors.add(VPNConnector.this);
			onUpdate(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public VPNConnector(Context context, boolean autoUnbind) {
		this.context = context;
		context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public abstract void onUpdate(OpenVpnService service);

	public void unbind() {
		if (service != null) service.connectors.remove(this);
		context.unbindService(connection);
	}
}
