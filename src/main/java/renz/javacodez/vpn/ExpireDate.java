/*
 * Fetches expiry text from a URL on a background thread and reports one of three outcomes to the
 * listener on the main thread. Both setUrl and the listener must be set before start().
 */
package renz.javacodez.vpn;

import android.os.Handler;
import android.os.Looper;

public class ExpireDate extends Thread {

	public interface ExpireDateListener {
		void onExpireDate(String text);
		void onAuthFailed(String text);
		void onError(String text);
	}

	private String url;
	private ExpireDateListener listener;

	public void setUrl(String url) { this.url = url; }
	public void setExpireDateListener(ExpireDateListener listener) { this.listener = listener; }

	@Override
	public void run() {
		Handler handler = new Handler(Looper.getMainLooper());
		try {
			String text = Utils.get(url);
			// Only three dash-separated runs of digits count as a date. Any other reply, including
			// an empty one, goes to onAuthFailed with the reply as its text.
			if (text.matches("\\d+-\\d+-\\d+")) handler.post(() -> listener.onExpireDate(text));
			else handler.post(() -> listener.onAuthFailed(text));
		}
		catch (Exception e) {
			// Network and I/O failures arrive here as the exception's toString().
			handler.post(() -> listener.onError(e.toString()));
		}
	}
}
