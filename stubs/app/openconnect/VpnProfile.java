// Stand-in for the OpenConnect VPN engine's profile.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {

	private final UUID uuid = UUID.randomUUID();

	public UUID getUUID() {
		return uuid;
	}

	public String getUUIDString() {
		return uuid.toString();
	}
}
