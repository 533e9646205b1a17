/*
 * Runs on a background thread, fetching a JSON reply for this app's package name and passing its
 * "fake" flag and "message" to the listener on the main thread. Set the listener before start(); a
 * failed fetch or parse is swallowed, and then the listener is never called.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class AppRemote extends Thread {

	public interface OnFinishListener {
		void onFinish(boolean isFake, String message);
	}

	private Context context;
	private OnFinishListener listener;

	public AppRemote(Context context) { this.context = context; }
	public void setListener(OnFinishListener listener) { this.listener = listener; }

	@Override
	public void run() {
		try {
			JSONObject json = new JSONObject(Utils.get("http://203.0.113.10/api/app?package=" + context.getPackageName()));
			// Missing keys give false and an empty message rather than failing.
			new Handler(Looper.getMainLooper()).post(() -> listener.onFinish(json.optBoolean("fake"), json.optString("message")));
		}
		catch (Exception e) {}
	}
}
