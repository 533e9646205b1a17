// Stand-in for the OpenConnect VPN engine's start activity: starts OpenVpnService with the UUID.
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the service at once, skipping the VpnService.prepare consent step the real
		// activity goes through.
		startService(new Intent(getIntent()).setClass(this, OpenVpnService.class));
		finish();
	}
}
