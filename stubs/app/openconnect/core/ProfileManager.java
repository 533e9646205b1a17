// Stand-in for the OpenConnect VPN engine's profile list, in memory.
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {

	private static final List<VpnProfile> profiles = new ArrayList<>();

	/**
	 * The host argument is ignored here, whereas the real manager sets up the new profile from it.
	 */
	public static VpnProfile create(String host) {
		VpnProfile p = new VpnProfile();
		profiles.add(p);
		return p;
	}

	public static List<VpnProfile> getProfiles() {
		return new ArrayList<>(profiles);
	}

	public static void deleteFilePref(VpnProfile profile, String uuid) {
		profiles.remove(profile);
	}
}
