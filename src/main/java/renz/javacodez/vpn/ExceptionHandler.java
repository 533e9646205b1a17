/*
 * Writes an uncaught throwable's stack trace to crash.log in the activity's files dir, replacing
 * any earlier log. It then hands the throwable on to the handler that was the default when this
 * object was built.
 */
package renz.javacodez.vpn;

import android.app.Activity;

import java.io.File;
import java.io.PrintStream;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Activity activity;
	/**
	 * Captured at construction, so build this before installing it as the default; otherwise it
	 * would forward to itself.
	 */
	private Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	public ExceptionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try (PrintStream out = new PrintStream(new File(activity.getFilesDir(), "crash.log"))) {
			e.printStackTrace(out);
		}
		catch (Exception ex) {}
		if (previous != null) previous.uncaughtException(thread, e);
	}
}
