/*
 * Holds shared helpers: reading a stream or asset whole as UTF-8, fetching a URL's body as trimmed
 * text, and testing for a connected active network. It also compares the digest of the app's
 * signing certificate with a fixed value and kills the process when they differ.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Scanner;

public class Utils {

	// SHA-256 of the release certificate
	private static final String RELEASE_SIGN = "0E681901ED2BFE4F0F248A1804BECD1C7746A3B208A8DE31D5E20605C2323B17";

	public static String readAsset(Context context, String name) throws IOException {
		return read(context.getAssets().open(name));
	}

	static String read(InputStream in) {
		// The \A delimiter matches only the start of input, so the whole stream is one token; an
		// empty stream gives "". Closing the Scanner also closes the stream.
		try (Scanner s = new Scanner(in, "UTF-8")) { return s.useDelimiter("\\A").hasNext() ? s.next() : ""; }
	}

	static String get(String url) throws IOException {
		return read(new URL(url).openStream()).trim();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static void checkSign(Context context) {
		try {
			// Only the first signature is hashed.
			byte[] cert = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
			byte[] sha = MessageDigest.getInstance("SHA-256").digest(cert);
			// %064X renders the digest as 64 uppercase hex digits and keeps leading zeros.
			// BigInteger(1, ...) reads the bytes as non-negative, so no minus sign appears.
			if (String.format("%064X", new BigInteger(1, sha)).equals(RELEASE_SIGN)) return;
		}
		catch (Exception e) {}
		// Reached on a mismatch or on any exception above, so every path that does not match ends
		// the process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
