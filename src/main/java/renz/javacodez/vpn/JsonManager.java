/*
 * Checks a remote server list against the saved version on a background thread. ServerUpdate
 * fetches the URL, reads its "Version" and compares it with Config.getVersion(). When they are
 * equal, the whole reply goes to onNoUpdateAvailable. Otherwise the reply overwrites servers.json
 * in the files dir first, and then onShowUpdate gets the new version. Callbacks run on the main
 * thread; any failure ends the thread with no callback.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class JsonManager {

	public static class ServerUpdate extends Thread {

		public interface OnUpdateListener {
			void onShowUpdate(String version);
			void onNoUpdateAvailable(String text);
		}

		private Context context;
		private String url;
		private OnUpdateListener listener;

		public ServerUpdate(Context context) { this.context = context; }
		public void setURL(String url) { this.url = url; }
		public void setUpdateListener(OnUpdateListener listener) { this.listener = listener; }

		/**
		 * Reads the whole file as UTF-8 text. The stream is closed because Utils.read closes its
		 * Scanner.
		 */
		public static String readFile(File file) throws IOException {
			return Utils.read(new FileInputStream(file));
		}

		@Override
		public void run() {
			try {
				String text = Utils.get(url);
				String ver = new JSONObject(text).getString("Version");
				Handler handler = new Handler(Looper.getMainLooper());
				if (ver.equals(Config.getConfig(context).getVersion())) {
					handler.post(() -> listener.onNoUpdateAvailable(text));
					return;
				}
				try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "servers.json"))) {
					out.write(text.getBytes("UTF-8"));
				}
				handler.post(() -> listener.onShowUpdate(ver));
			}
			catch (Exception e) {}
		}
	}
}
