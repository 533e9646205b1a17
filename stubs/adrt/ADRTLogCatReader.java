// Stand-in for AIDE's debug log reader; its host, the AIDE IDE, is not here, so it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

	public static void onContext(Context context, String ide) {
	}
}
