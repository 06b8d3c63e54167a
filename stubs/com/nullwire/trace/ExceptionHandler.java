// Small working replacement for the crash-report library com.nullwire.trace, which no registry
// serves: the stack trace of each uncaught crash is saved in the app's files folder, and the
// saved traces are posted to the bug-report address registered last.
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class ExceptionHandler {
	private static final String TRACE_SUFFIX = ".stacktrace";

	private static File folder;

	private static String url;

	// Installs the saving handler once; it hands each crash on to the handler it replaced.
	public static void register(Context context, String url) {
		ExceptionHandler.folder = context.getFilesDir();
		ExceptionHandler.url = url;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (!(previous instanceof TraceSaver)) {
			Thread.setDefaultUncaughtExceptionHandler(new TraceSaver(previous));
		}
	}

	// Posts each saved trace; a trace is deleted once the server has taken it.
	public static void submitStackTraces() {
		File[] traces = folder == null ? null : folder.listFiles(
				(dir, name) -> name.endsWith(TRACE_SUFFIX));
		if (traces == null) {
			return;
		}
		for (File trace : traces) {
			try {
				HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
				post.setDoOutput(true);
				post.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				try (OutputStream body = post.getOutputStream()) {
					body.write(Files.readAllBytes(trace.toPath()));
				}
				if (post.getResponseCode() / 100 == 2) {
					trace.delete();
				}
				post.disconnect();
			} catch (IOException e) {
				// Kept for the next submission.
			}
		}
	}

	private static class TraceSaver implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		TraceSaver(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			try (PrintWriter out = new PrintWriter(new FileWriter(
					File.createTempFile("crash", TRACE_SUFFIX, folder)))) {
				e.printStackTrace(out);
			} catch (IOException ignored) {
				// The crash is still handed on below.
			}
			if (previous != null) {
				previous.uncaughtException(thread, e);
			}
		}
	}
}
