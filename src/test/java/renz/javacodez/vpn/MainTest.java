// Main in Robolectric with the stand-ins of stubs/; launch() is the app's start.
package renz.javacodez.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getShownDialogs;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.goodlifeplus.vpn.R;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Built on the same application Main runs in. Values set here before start() are what Main
	 * reads, and Main's saves show up here.
	 */
	private Config config = Config.getConfig(RuntimeEnvironment.getApplication());
	private OpenVpnService service;
	private Main main;

	// The host: binds the VPN service and creates Main.
	private void start() {
		service = Robolectric.setupService(OpenVpnService.class);
		// Robolectric does not bind real services. This makes any bindService for OpenVpnService
		// connect to this instance's binder, so VPNConnector drives the same service the test
		// holds.
		shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(service, OpenVpnService.class), service.onBind(null));
		// setup() takes the activity through create, start and resume, and makes it visible.
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	// Lets the requests answer.
	private static void settle() throws InterruptedException {
		// The first idle runs queued main-thread work, which may start request threads.
		shadowMainLooper().idle();
		// Waits for live threads whose class name starts with "renz.", that is, Thread subclasses
		// such as AppRemote, ExpireDate and ServerUpdate. Plain Thread objects are not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getClass().getName().startsWith("renz.")) t.join();
		// Runs the callbacks those threads posted to the main looper.
		shadowMainLooper().idle();
	}

	// "id: text" of each text shown.
	private String screen() {
		StringBuilder out = new StringBuilder();
		print(main.getWindow().getDecorView(), out);
		// Dialogs live in their own windows, outside the activity's view tree, so each one that is
		// showing is printed after the activity.
		for (Dialog d : getShownDialogs()) if (d.isShowing()) print(d.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void print(View v, StringBuilder out) {
		// A view that is not VISIBLE hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		// Ids at or above 0x1000000 carry a package byte, so they are resource ids whose entry
		// name can be looked up. Unset (-1) and generated ids are skipped.
		if (v instanceof TextView && v.getId() >= 0x1000000) out.append(v.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText() + "\n");
		// Children are walked depth-first in order, so lines follow layout order; the multi-line
		// contains() checks rely on this.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void launch() throws Exception {
		start();
		settle();
		System.out.print(screen());
		// Expects the genuine-copy check to show this dialog once the requests have answered.
		assertTrue(screen().contains("alertTitle: Attention\nmessage: This copy is not genuine.\n"));
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private void press(String title, int button) {
		for (Dialog d : getShownDialogs()) {
			// button1 is the positive and button2 the negative AlertDialog button. Every showing
			// dialog whose title matches is clicked.
			if (d.isShowing() && title.contentEquals(((TextView) d.findViewById(R.id.alertTitle)).getText())) d.findViewById(button).performClick();
		}
		// Runs work the click posted.
		shadowMainLooper().idle();
	}

	// Connects, granting the VPN permission.
	private void connect(String username) {
		start();
		((TextView) view(R.id.username)).setText(username);
		((TextView) view(R.id.password)).setText("secret");
		view(R.id.connect).performClick();
		// Drops the services started so far, so the next started service read below is the one
		// GrantPermissionsActivity starts.
		shadowOf(main.getApplication()).clearStartedServices();
		// Answers the first activity Main started with RESULT_OK (-1).
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), -1, null);
		// The next started activity is expected to be GrantPermissionsActivity. Creating it runs
		// the stub, which starts OpenVpnService with the same extras.
		Robolectric.buildActivity(GrantPermissionsActivity.class, shadowOf(main).getNextStartedActivity()).create();
		// Robolectric does not deliver startService, so the command is passed to the bound service
		// by hand. The stub goes to connecting now and to connected on the next main-looper idle.
		service.onStartCommand(shadowOf(main.getApplication()).getNextStartedService(), 0, 1);
	}

	@Test
	public void startShowsSettingsAndVpnState() {
		config.setUsername("renz");
		config.setNetworkIndex(2);
		start();
		// Expects the saved username, an empty password, network index 2 shown as "Wifi Network",
		// and server version 1.0 before any update.
		assertTrue(screen().contains("username: renz\npassword: \ntext1: Wifi Network\nconnect: Connect\nstatus: Disconnected\nexpire_date: \nserver_version: 1.0\n"));
	}

	@Test
	public void connectNeedsUsernameAndPassword() {
		start();
		view(R.id.connect).performClick();
		assertEquals("Username is empty!", getTextOfLatestToast());
		((TextView) view(R.id.username)).setText("renz");
		view(R.id.connect).performClick();
		// Toasts are matched exactly; this one has no exclamation mark.
		assertEquals("Password is empty", getTextOfLatestToast());
		connect("renz");
		assertTrue(screen().contains("status: Connecting"));
		// Connecting saves the username.
		assertEquals("renz", config.getUsername());
	}

	@Test
	public void expiryShowsDaysLeftOrStops() throws Exception {
		connect("nobody");
		settle();
		// An unknown user is expected to get a non-date reply, so the expiry line shows the
		// failure and the VPN drops back to Disconnected.
		assertTrue(screen().contains("connect: Connect\nstatus: Disconnected\nexpire_date: Authentication failed"));
		// Unreachable: asked again later.
		String port = System.getProperty("http.proxyPort");
		// Proxy port 1 makes the expiry request fail, so it takes the error path.
		System.setProperty("http.proxyPort", "1");
		connect("renz");
		settle();
		System.setProperty("http.proxyPort", port);
		settle();
		// After a failed request the expiry line stays blank.
		assertTrue(screen().contains("expire_date: \n"));
		// Advances the paused main looper by five seconds so the delayed retry runs, this time
		// with the proxy restored.
		shadowMainLooper().idleFor(Duration.ofSeconds(5));
		settle();
		assertTrue(screen().matches("(?s).*expire_date: \\d+ Days Left.*"));
	}

	@Test
	public void stateFollowsConnectAndDisconnect() throws Exception {
		connect("renz");
		settle();
		assertTrue(screen().contains("\ndisconnect: Disconnect\nstatus: Connected"));
		view(R.id.disconnect).performClick();
		// Checked without idling, so disconnecting must change the state within the click itself.
		assertTrue(screen().contains("\nconnect: Connect\nstatus: Disconnected\nexpire_date: \n"));
	}

	@Test
	public void networkChoiceIsSaved() {
		start();
		((android.widget.Spinner) view(R.id.network_spin)).setSelection(1);
		// Spinner selection callbacks are posted, so the looper must run before the saved index
		// changes.
		shadowMainLooper().idle();
		assertEquals(1, config.getNetworkIndex());
	}

	@Test
	public void resetClearsSettings() {
		config.setUsername("renz");
		start();
		view(R.id.reset).performClick();
		press("Reset", android.R.id.button1);
		assertEquals("", config.getUsername());
		// Reset is expected to relaunch Main.
		assertEquals(main.getComponentName(), shadowOf(main).getNextStartedActivity().getComponent());
		assertEquals("Reset Success", getTextOfLatestToast());
	}

	@Test
	public void serverListUpdate() throws Exception {
		start();
		settle();
		// The first check offers an update, and the negative button declines it. After that, no
		// servers.json may remain.
		press("Update Available", android.R.id.button2);
		assertFalse(new File(main.getFilesDir(), "servers.json").exists());
		main.checkUpdate();
		settle();
		// This time the positive button accepts the update.
		press("Update Available", android.R.id.button1);
		// A third check finds the saved version equal to the remote one, so no dialog appears and
		// the new version is shown.
		main.checkUpdate();
		settle();
		assertTrue(screen().contains("server_version: 1.1\n"));
		assertFalse(screen().contains("Update Available"));
	}

	@Test
	public void aboutShowsDialog() {
		start();
		RoboMenu menu = new RoboMenu(main);
		// The options menu is built into a RoboMenu and its About item is selected directly.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		assertTrue(screen().contains("alertTitle: About\n"));
	}

	@Test
	public void unsignedBuildIsKilled() {
		start();
		// The test build is not signed with the release certificate, so checkSign is expected to
		// kill the process. ShadowProcess records the kill instead of ending the JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void crashIsLogged() throws Exception {
		start();
		// Calls the installed default handler directly, expecting it to be Main's
		// ExceptionHandler, then reads back crash.log.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("boom"));
		assertTrue(JsonManager.ServerUpdate.readFile(new File(main.getFilesDir(), "crash.log")).contains("boom"));
	}
}
