/*
 * Main screen of a VPN client. Clicking connect checks the credentials and asks Android for VPN
 * consent, then startVpn picks a random server from a JSON list and hands the profile's UUID to
 * GrantPermissionsActivity. A VPNConnector bound in onResume pushes service updates into
 * update_state, which switches the widgets between the editable and the connected layout. Reaching
 * state 5 for the first time triggers the expiration lookup, whose listener callbacks fill the
 * expiry label. Settings persist through the shared Config.
 */
package renz.javacodez.vpn;

import adrt.ADRTLogCatReader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.goodlifeplus.vpn.R;
import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends AppCompatActivity
	implements	View.OnClickListener,
	AdapterView.OnItemSelectedListener, ExpireDate.ExpireDateListener,
	JsonManager.ServerUpdate.OnUpdateListener, RadioGroup.OnCheckedChangeListener {

	// Variables
	private ArrayList<Json> listJson;
	private Config config;
	private VpnProfile profile;
	/**
	 * Only cleared, together with the stored profile prefs, when a server update is accepted.
	 */
	private ArrayList<VpnProfile> listProfile = new ArrayList<>();
	private EditText username_edit;
	private EditText password_edit;
	private Spinner spnNetwork;
	private TextView status;
	private TextView expire_date;
	private TextView version;
	private VPNConnector mConn;
	private Button connect;
	private Button disconnect;
	private ImageView img;
	/**
	 * Keeps update_state from firing the expiration lookup on every repeated state-5 update.
	 * disconnectVPN resets it so the next connection fetches again.
	 */
	private boolean isConnected = false;

	/**
	 * The dialog cannot be cancelled and its only button ends the process, so showing it ends the
	 * session.
	 */
	protected void showDialog(String message) {
		new AlertDialog.Builder(this)
			.setTitle("Attention")
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Ok", new ExitDialogListener())
			.show();
	}

	/**
	 * Reacts only to a positive isFake result from AppRemote. A negative result changes nothing.
	 */
	class RemoteListener implements AppRemote.OnFinishListener {

		@Override
		public void onFinish( boolean isFake, String message) {
			if (isFake) {
				showDialog(message);
			}
		}
	}

	class ExitDialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick( DialogInterface dialog, int id) {
			// Kills the whole process rather than just this activity, so no other screen or
			// service of the app keeps running.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			finish();
		}

		class ExitRunnable implements Runnable {

			ExitRunnable(OpenVpnService service) {
				this.service = service;
			}
            
			OpenVpnService service;

			@Override
			public void run() {
				update_state(service);
			}
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		// The uncaught-exception handler is installed before any other setup, so failures while
		// reading config or views reach ExceptionHandler.
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		Utils.checkSign(this);
		config = Config.getConfig(this);
		username_edit = findViewById(R.id.username);
		password_edit = findViewById(R.id.password);
		status = findViewById(R.id.status);
		expire_date = findViewById(R.id.expire_date);
		spnNetwork = findViewById(R.id.network_spin);
		version = findViewById(R.id.server_version);
		connect = findViewById(R.id.connect);
		disconnect = findViewById(R.id.disconnect);
		img = findViewById(R.id.reset);
		// A single profile is created once per activity instance, and its UUID is what startVPN
		// passes on.
		profile = ProfileManager.create("127.0.0.1");
		version.setText(config.getVersion());
		username_edit.setText(config.getUsername());
		password_edit.setText(config.getPassword());
		// Setting the selection before attaching the listener can still fire onItemSelected later,
		// and that rewrites the same stored index.
		spnNetwork.setSelection(config.getNetworkIndex());
		spnNetwork.setOnItemSelectedListener(this);
		connect.setOnClickListener(this);
		disconnect.setOnClickListener(this);
		img.setOnClickListener(this);
		checkUpdate();
	    AppRemote ar = new AppRemote(this);
	    ar.setListener(new RemoteListener());
		// Any failure starting the remote check is swallowed, so the screen stays usable without
		// it.
		try { ar.start(); } catch (Exception e) {}

	}

	@Override
	public void onCheckedChanged( RadioGroup rg, int checkedId) {
		// Converts the checked button's id into its position among the group's children, so it
		// shares the same network index as the spinner.
		int ix = rg.indexOfChild(rg.findViewById(checkedId));
		config.setNetworkIndex(ix);
	}

	private JSONObject getJson() throws Exception {
		// The bundled asset is always read, but a servers.json file in the app's private files
		// directory takes precedence when it exists.
		String str = Utils.readAsset(this, "servers.js");
		File f = new File(getFilesDir(), "servers.json");
		if (f.exists()) {
			return new JSONObject(JsonManager.ServerUpdate.readFile(f));
		}
		return new JSONObject(str);
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick( View v) {
		switch (v.getId()) {
			case R.id.connect: {
					String username = username_edit.getText().toString();
					String password = password_edit.getText().toString();
					if (username.isEmpty()) {
						showToast("Username is empty!");
					}
					else if (password.isEmpty()) {
						showToast("Password is empty");
					}
					else {
						// The widgets are locked right away, before the VPN is up. onAuthFailed
						// and connection state 6 unlock them again.
						prepareVPN();
						showExpireDate();
						enabledWidget(false);
					}
					break;
				}
			case R.id.disconnect:
				disconnectVPN();
				// Only the label is cleared here. The stored expiry in Config is kept.
				expire_date.setText("");
				break;
			case R.id.reset:
				showClearDataDialog();
				break;
		}

	}

	class ResetDialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick( DialogInterface dialog, int which) {
			config.clear();
			// Restarting this same activity with CLEAR_TOP reloads every field from the now-empty
			// Config.
			Intent intent = new Intent(Main.this, Main.this.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			showToast("Reset Success");
			dialog.dismiss();
		}

		class ResetRunnable implements Runnable {

			ResetRunnable(OpenVpnService service) {
				this.service = service;
			}
            
			OpenVpnService service;

			@Override
			public void run() {
				update_state(service);
			}
		}
	}

	private void showClearDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reset");
		builder.setIcon(R.drawable.ic_banner);
		builder.setMessage("Are you sure you want to Reset all Data?");
		builder.setPositiveButton("Ok", new ResetDialogListener());
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	private void showExpireDate() {
		String username = username_edit.getText().toString();
		String query;
		// Makes the username safe for a query string, for example "a b" becomes "a+b". The raw
		// name is used only if UTF-8 were reported unsupported.
		try { query = URLEncoder.encode(username, "UTF-8"); }
		catch (UnsupportedEncodingException e) { query = username; }
		ExpireDate ed = new ExpireDate();
		ed.setUrl(String.format("http://203.0.113.10/api/expiration?username=%s", query));
		ed.setExpireDateListener(this);
		try { ed.start(); } catch (Exception e) {}
	}

	@Override
	public void onExpireDate( String text) {
		// The raw server text is saved before parsing, so it is kept even if the days-left
		// conversion throws.
		config.setExpireDate(text);
		expire_date.setText(getDaysLeft(text));
	}

	private String getDaysLeft( String input) {
		// Expects "year-month-day" with optional spaces, which are stripped before splitting. The
		// month is lowered by one because Calendar months start at zero.
		String[] sp = input.replace(" ", "").split("-");
		Calendar cal = Calendar.getInstance();
		cal.set(Integer.valueOf(sp[0]), Integer.valueOf(sp[1]) - 1, Integer.valueOf(sp[2]));
		// Hour, minute and second stay at the current time, so the difference is whole days plus a
		// remainder. For example, 3 days and 20 hours ahead divided by 86,400,000 ms truncates to
		// 3.
		long days = (cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (1000 * 60 * 60 * 24);
		return String.format("%s Days Left", days);
	}	

	@Override
	public void onAuthFailed( String text) {
		expire_date.setText("Authentication failed");
		enabledWidget(true);
		disconnectVPN();
	}

	@Override
	public void onError( String text) {
		// Retries the whole lookup every 5 seconds for as long as errors keep coming.
		expire_date.postDelayed(this::showExpireDate, 5000);
	}

	private void prepareVPN() {
		// prepare returns null once the user has already granted VPN consent. In that case the
		// result path runs directly with RESULT_OK, so both branches meet in onActivityResult with
		// request code 1.
		Intent i = VpnService.prepare(this);
		if (i != null) {
			startActivityForResult(i, 1);
		}
		else {
			onActivityResult(1, RESULT_OK, null);
		}
	}

	private void disconnectVPN() {
		isConnected = false;
		mConn.service.stopVPN();
	}

	@Override
	public void onItemSelected( AdapterView<?> parent, View view, int pos, long id) {
		switch (parent.getId()) {
			case R.id.network_spin:
				config.setNetworkIndex(pos);
				break;
		}
	}

	@Override
	public void onNothingSelected( AdapterView< ? > parent) {
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					try {
						startVpn();
					}
					catch (Exception e) {
						showToast("Start VPN Error: " + e.getMessage());
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startVpn() throws Exception {
		String username = username_edit.getText().toString();
		String password = password_edit.getText().toString();
		// The checks are repeated because this runs after the consent screen returns.
		if (username.isEmpty()) {
			showToast("Username is empty!");
		}
		else if (password.isEmpty()) {
			showToast("Password is empty!");
		}
		else {
			config.setUsername(username);
			config.setPassword(password);
			int networkIndex = config.getNetworkIndex();
			JSONArray servers = null;
			switch (networkIndex) {
				case 0:
					servers = getJson().getJSONArray("DU Network");
					break;
				case 1:
					servers = getJson().getJSONArray("Etisalat Net");
					break;
				case 2:
					servers = getJson().getJSONArray("Wifi Network");
					break;
			}
			Random r = new Random();
			// Picks uniformly among the entries, so an array of 4 gives an index from 0 to 3. The
			// chosen host is only saved to Config, and the profile reads it from there.
			int ix = r.nextInt(servers.length());
			JSONObject obj = servers.getJSONObject(ix);
			config.setServer(obj.getString("ServerIPHost"));
			startVPN(profile);
		}
	}

	private void startVPN(VpnProfile profile) {
		Intent i = new Intent(this, GrantPermissionsActivity.class);
		// The extra key is built from the package name plus ".UUID", which tells
		// GrantPermissionsActivity which stored profile to start.
		i.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
		i.setAction(Intent.ACTION_MAIN);
		startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_about:
				showAboutDialog();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNoUpdateAvailable( String text){}

	public void checkUpdate() {
		JsonManager.ServerUpdate su = new JsonManager.ServerUpdate(this);
		su.setURL("https://pastebin.com/raw/BqGuriyk");
		su.setUpdateListener(this);
		// No update check is made without a network connection, so getJson keeps using whatever
		// file or asset is already there.
		if (Utils.isNetworkConnected(this)) su.start();
	}

	@Override
	public void onShowUpdate( String version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update Available");
		builder.setMessage("New Server Update Available Version: " + version
						   + " do you want to update this?");
		builder.setPositiveButton("Update", new UpdateDialogListener());
		builder.setNegativeButton("Cancel", new CancelUpdateListener());
		builder.show();
	}
	class CancelUpdateListener implements  DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deleting the file makes getJson fall back to the bundled servers list.
			new File(getFilesDir(), "servers.json").delete();
		}
	}

	class UpdateDialogListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick( DialogInterface dialog, int which) {
			if (listProfile.size() > 0) {
				listProfile.clear();
				for (VpnProfile p : ProfileManager.getProfiles()) {
					ProfileManager.deleteFilePref(p, p.getUUIDString());
				}
			}
			try {
				// Reads the version from whichever JSON getJson resolves. Any failure leaves the
				// label and Config unchanged with no message.
				String ver = getJson().getString("Version");
				version.setText(ver);
				config.setVersion(ver);
				Toast.makeText(Main.this, "Update Success!", Toast.LENGTH_SHORT).show();
			}
			catch (Exception e) {}
		}

		class UpdateRunnable implements Runnable {

			UpdateRunnable(OpenVpnService service) {
				this.service = service;
			}
            
			OpenVpnService service;

			@Override
			public void run() {
				update_state(service);
			}
		}
	}

	private void showAboutDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.about_app, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("About");
		builder.setView(view);
		builder.setPositiveButton("Ok", null);
		builder.show();
	}

	private void showLog() {
		Class<?> cls = null;
		try { cls = Class.forName("renz.javacodez.vpn.LogActivity"); }
		catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
		startActivity(new Intent(this, cls));
	}

	class ServiceConnector extends VPNConnector {

		ServiceConnector( Context context, boolean autoUnbind) {
			super(context, autoUnbind);
		}

		@Override
		public void onUpdate( OpenVpnService service)
		{
			// Each service update first lets the service attach its dialog to this activity, then
			// refreshes the widgets.
			service.startActiveDialog(Main.this);
			update_state(service);
		}
	}

	@Override
	protected void onResume() {
		// A new connector is bound on every resume with auto-unbind enabled. disconnectVPN and
		// onDestroy use the latest one.
		mConn = new ServiceConnector(this, true);
		super.onResume();
	}

	/**
	 * Synchronized because it can be reached both from the connector's updates and from the
	 * runnables that call it with a service.
	 */
	private synchronized void update_state( OpenVpnService service) {
		int state = service.getConnectionState();
		status.setText(service.getConnectionStateName());
		switch (state) {
			// States 1 to 4 lock the form and reset the text colour, state 5 only locks it, and
			// state 6 unlocks it with the accent colour. Any other value only changes the status
			// text.
			case 1:
			case 2:
			case 3:
			case 4:
				enabledWidget(false);
				status.setTextColor(getColor(R.color.primary_text_default_material_light));
				break;
			case 5:
				enabledWidget(false);
				break;
			case 6:
				status.setTextColor(getColor(R.color.accentColor));
				enabledWidget(true);
				break;
		}
		if (state == 5 && !isConnected) {
			isConnected = true;
			status.setTextColor(Color.GREEN);
			showExpireDate();
		}
	}

	private void enabledWidget( boolean enabled) {
		username_edit.setEnabled(enabled);
		password_edit.setEnabled(enabled);
		spnNetwork.setEnabled(enabled);
		// Exactly one of the connect and disconnect buttons is visible at a time, matching whether
		// the form is editable.
		if (enabled) {
			connect.setVisibility(View.VISIBLE);
			disconnect.setVisibility(View.GONE);
		}
		else {
			connect.setVisibility(View.GONE);
			disconnect.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		// Any unbind failure is ignored so that destruction always reaches super.onDestroy.
		try { mConn.unbind(); }
		catch (Exception e) {}
		super.onDestroy();
	}
	
}
