package com.melvanor.likesforfb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvanor.likesforfb.infraestructure.Configuration;
import com.sun.net.httpserver.HttpServer;

import graph.GraphStub;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the widget host's part under Robolectric, against the Graph stand-in on localhost, and
 * serves the tests. As a run (see README):
 * mvn -q test -Dtest=WidgetHost -Dpage="coffee" [-Dpages=stubs/graph/pages.tsv]
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {
	private static final long DEADLINE_MILLIS = 10000;

	@Test
	public void run() throws IOException {
		HttpServer graph = startGraph(System.getProperty("pages", "stubs/graph/pages.tsv"));
		try {
			int widgetId = placeWidget();
			Configuration configuration = openConfiguration(widgetId);
			save(configuration, System.getProperty("page", "coffee"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				if ("Select a Page".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
					System.out.println("Select a Page: picking the first row");
					shadowOf(dialog).clickOnItem(0);
					awaitUpdate(widgetId);
				} else {
					System.out.println("Alert: " + shadowOf(dialog).getMessage());
				}
			}
			if (configuration.isFinishing()) {
				tap(widgetId);
			} else {
				System.out.println("The configuration screen stays open.");
			}
			System.out.println("Widget: " + text(widgetId, R.id.page_name) + " | likes "
					+ text(widgetId, R.id.fans_number) + " | change "
					+ (widgetView(widgetId).findViewById(R.id.fans_number_change)
							.getVisibility() == View.VISIBLE
									? text(widgetId, R.id.fans_number_change) : "none")
					+ " | " + text(widgetId, R.id.updating));
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
		} finally {
			graph.stop(0);
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	// Starts the Graph stand-in on a free port and points the app at it.
	public static HttpServer startGraph(String pages) throws IOException {
		HttpServer graph = GraphStub.start(0, Paths.get(pages));
		System.setProperty("graph.url", "http://localhost:" + graph.getAddress().getPort() + "/");
		return graph;
	}

	public static int placeWidget() {
		return shadowOf(AppWidgetManager.getInstance(context())).createWidget(
				FbPageLikesWidget.class, R.layout.widget);
	}

	public static Configuration openConfiguration(int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context(), Configuration.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(Configuration.class, intent).setup().get();
	}

	// Types the page name, presses Save and waits for the search to end; when it saved the page
	// at once, also for the widget's first update.
	public static void save(Configuration configuration, String pageName) {
		((EditText) configuration.findViewById(R.id.fbpage_name)).setText(pageName);
		configuration.findViewById(R.id.save_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		awaitUpdate(configuration.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	public static void tap(int widgetId) {
		widgetView(widgetId).performClick();
		awaitUpdate(widgetId);
	}

	// Waits until no update of the widget is under way: the task has ended and so has the thread
	// that it started. The flag is read first, as the thread clears it before its last steps.
	public static void awaitUpdate(int widgetId) {
		waitFor(() -> {
			boolean ended = Configuration.loadIsUpdatingPref(context(), widgetId).equals("false");
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getEnclosingClass() == FbPageLikesWidget.UpdateTask.class) {
					try {
						thread.join(DEADLINE_MILLIS);
					} catch (InterruptedException e) {
						return false;
					}
				}
			}
			return ended;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until the condition holds or the deadline passes.
	public static boolean waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
	}

	public static String text(int widgetId, int viewId) {
		return ((TextView) widgetView(widgetId).findViewById(viewId)).getText().toString();
	}
}
