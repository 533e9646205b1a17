/*
 * Keeps the login, the chosen network index, the server, the expiry and the version in the
 * app-private "config" preferences file. getConfig builds a new wrapper on every call, but all
 * wrappers read the same preferences, so a value written through one is read back through any
 * other. Writes use apply(): memory is updated at once and disk later.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class Config {

	private Context context;
	private SharedPreferences prefs;

	private Config(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static Config getConfig(Context context) {
		return new Config(context);
	}

	private void set(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String getUsername() { return prefs.getString("username", ""); }
	public void setUsername(String username) { set("username", username); }
	public String getPassword() { return prefs.getString("password", ""); }
	public void setPassword(String password) { set("password", password); }
	public int getNetworkIndex() { return prefs.getInt("network", 0); }
	public void setNetworkIndex(int index) { prefs.edit().putInt("network", index).apply(); }
	public void setVersion(String version) { set("version", version); }
	public void setExpireDate(String date) { set("expire_date", date); }
	public void setServer(String server) { set("server", server); }

	public String getVersion() {
		// The asset default is parsed before the lookup. So if servers.js is missing or lacks
		// "Version", the result is "" even when a version was saved; otherwise a saved value wins
		// over the asset's.
		try { return prefs.getString("version", new JSONObject(Utils.readAsset(context, "servers.js")).getString("Version")); }
		catch (Exception e) { return ""; }
	}

	public void clear() {
		// Removes every key. String getters then return "", the network index returns 0, and
		// getVersion falls back to the asset.
		prefs.edit().clear().apply();
	}
}
