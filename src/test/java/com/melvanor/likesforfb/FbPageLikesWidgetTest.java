package com.melvanor.likesforfb;

import static com.melvanor.likesforfb.WidgetHost.awaitUpdate;
import static com.melvanor.likesforfb.WidgetHost.context;
import static com.melvanor.likesforfb.WidgetHost.placeWidget;
import static com.melvanor.likesforfb.WidgetHost.tap;
import static com.melvanor.likesforfb.WidgetHost.text;
import static com.melvanor.likesforfb.WidgetHost.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvanor.likesforfb.infraestructure.Configuration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FbPageLikesWidgetTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Rewriting this file between taps changes the count that the next fetch returns.
	 */
	private Path pages;

	private HttpServer graph;

	@Before
	public void startGraph() throws IOException {
		pages = folder.newFile().toPath();
		setLikes("1200");
		// Also sets graph.url, the address FbPageGetter sends its requests to.
		graph = WidgetHost.startGraph(pages.toString());
	}

	@After
	public void stopGraph() {
		graph.stop(0);
	}

	/**
	 * Overwrites the file with one row of id, name, category, likes and link, so only the count
	 * differs between calls.
	 */
	private void setLikes(String likes) throws IOException {
		Files.write(pages, ("1001\tCoffee Lovers\tFood/beverages\t" + likes
				+ "\thttp://www.facebook.com/coffeelovers\n").getBytes(StandardCharsets.UTF_8));
	}

	// A placed widget configured for the page, as the configuration screen saves it.
	private int configuredWidget(String colour) {
		// No count is saved, so the first tap has nothing to compare with.
		int widgetId = placeWidget();
		Configuration.saveIdPref(context(), widgetId, "1001");
		Configuration.saveNamePref(context(), widgetId, "Coffee Lovers");
		Configuration.saveLinkPref(context(), widgetId, "http://www.facebook.com/coffeelovers");
		Configuration.saveColorPref(context(), widgetId, colour);
		return widgetId;
	}

	private static int background(int widgetId) {
		// Gives the resource id the drawable was created from, so tests can compare it with
		// drawable resources.
		ImageView image = widgetView(widgetId).findViewById(R.id.backgroundImage);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static TextView change(int widgetId) {
		return widgetView(widgetId).findViewById(R.id.fans_number_change);
	}

	@Test
	public void tapShowsLikesTheirChangeAndOpensThePage() throws Exception {
		int widgetId = configuredWidget("Black");
		tap(widgetId);
		assertEquals("Coffee Lovers", text(widgetId, R.id.page_name));
		assertEquals("1200", text(widgetId, R.id.fans_number));
		// With no earlier count, the change line stays hidden.
		assertEquals(View.GONE, change(widgetId).getVisibility());
		// Throws unless the status line is a short date and time in the default locale, the format
		// FbPageGetter.now uses.
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(
				text(widgetId, R.id.updating));
		setLikes("1215");
		tap(widgetId);
		// 1215 − 1200 = 15, shown with a leading space and a sign, and in green when the count
		// rises.
		assertEquals(" +15", change(widgetId).getText().toString());
		assertEquals(Color.parseColor("#00FF00"), change(widgetId).getCurrentTextColor());
		assertEquals(View.VISIBLE, change(widgetId).getVisibility());
		setLikes("1210");
		tap(widgetId);
		assertEquals("1210", text(widgetId, R.id.fans_number));
		// Measured from the previous fetch, not the first: 1210 − 1215 = −5, shown in red.
		assertEquals(" -5", change(widgetId).getText().toString());
		assertEquals(Color.parseColor("#FF0000"), change(widgetId).getCurrentTextColor());
		// The go button opens the stored link with the www host replaced by m.
		widgetView(widgetId).findViewById(R.id.go).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://m.facebook.com/coffeelovers", page.getDataString());
	}

	@Test
	public void tapShowsTheBackgroundOfTheSavedColour() {
		String[] colours = { "Widget Blue", "Black", "Grey", "Red", "Green" };
		int[] backgrounds = { R.drawable.layout_background_blue, R.drawable.layout_background_black,
				R.drawable.layout_background_grey, R.drawable.layout_background_red,
				R.drawable.layout_background_green };
		for (int i = 0; i < colours.length; i++) {
			// Each colour gets a fresh widget, so no setting carries over, and the colour name is
			// the failure message.
			int widgetId = configuredWidget(colours[i]);
			tap(widgetId);
			assertEquals(colours[i], backgrounds[i], background(widgetId));
		}
	}

	// The host builds the widget anew from the last views that it was given, as after a restart.
	@Test
	public void connectionErrorKeepsTheLastLikes() {
		int widgetId = configuredWidget("Black");
		tap(widgetId);
		graph.stop(0);
		// The host now rebuilds the views from the latest update alone, so the error update must
		// send the name, count and link checked below again.
		shadowOf(AppWidgetManager.getInstance(context())).setAlwaysRecreateViewsDuringUpdate(true);
		tap(widgetId);
		assertEquals("Connection error", text(widgetId, R.id.updating));
		assertEquals("Coffee Lovers", text(widgetId, R.id.page_name));
		assertEquals("1200", text(widgetId, R.id.fans_number));
		assertEquals("1200", Configuration.loadFansPref(context(), widgetId));
		widgetView(widgetId).findViewById(R.id.go).performClick();
		assertEquals("http://m.facebook.com/coffeelovers", shadowOf(RuntimeEnvironment
				.getApplication()).getNextStartedActivity().getDataString());
	}

	// The service takes the first fetch's connection and answers nothing while the widget is
	// tapped again.
	@Test
	public void tapWhileUpdatingAsksToWait() throws IOException {
		int widgetId = configuredWidget("Black");
		// A loopback socket that accepts but never answers, so the first fetch hangs.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Bounds the accept below to ten seconds, so a fetch that never arrives fails the test
			// instead of hanging it.
			silent.setSoTimeout(10000);
			// The next test's startGraph sets this property again.
			System.setProperty("graph.url", "http://localhost:" + silent.getLocalPort() + "/");
			widgetView(widgetId).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Once the fetch's connection is held without a reply, the update is surely under way
			// when the second tap comes.
			try (Socket fetch = silent.accept()) {
				shadowOf(Looper.getMainLooper()).idle();
				widgetView(widgetId).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals("Updating. Please Wait...", ShadowToast.getTextOfLatestToast());
			}
		}
		// Closing the sockets makes the fetch fail; this waits for that update before the error
		// text is read.
		awaitUpdate(widgetId);
		assertEquals("Connection error", text(widgetId, R.id.updating));
	}

	@Test
	public void tapWithoutStoredIdLooksThePageUpByName() {
		int widgetId = placeWidget();
		Configuration.saveNamePref(context(), widgetId, "Coffee Lovers");
		// With no id stored, the update finds the page by its saved name and stores the id it
		// gets.
		tap(widgetId);
		assertEquals("Coffee Lovers", Configuration.loadIdPref(context(), widgetId));
		assertEquals("1200", text(widgetId, R.id.fans_number));
	}

	@Test
	public void systemUpdateShowsSavedValuesAndResetsTheFlag() {
		int widgetId = configuredWidget("Black");
		Configuration.saveFansPref(context(), widgetId, "1100");
		Configuration.saveIsUpdatingPref(context(), widgetId, "true");
		context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(context(), FbPageLikesWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Coffee Lovers", text(widgetId, R.id.page_name));
		assertEquals("1100", text(widgetId, R.id.fans_number));
		assertEquals("Click for update", text(widgetId, R.id.updating));
		assertEquals(R.drawable.layout_background_black, background(widgetId));
		// The flag left at true is cleared, and the tap below then fetches: 1200 − 1100 = +100.
		assertEquals("false", Configuration.loadIsUpdatingPref(context(), widgetId));
		tap(widgetId);
		assertEquals(" +100", change(widgetId).getText().toString());
	}

	@Test
	public void removingTheWidgetDeletesItsSettingsButTheColour() {
		int widgetId = configuredWidget("Red");
		Configuration.saveFansPref(context(), widgetId, "1100");
		Configuration.saveIsUpdatingPref(context(), widgetId, "true");
		context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(context(), FbPageLikesWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		shadowOf(Looper.getMainLooper()).idle();
		// The removed settings load back as their defaults; only the colour survives removal.
		assertEquals("", Configuration.loadNamePref(context(), widgetId));
		assertEquals("", Configuration.loadIdPref(context(), widgetId));
		assertEquals("", Configuration.loadLinkPref(context(), widgetId));
		assertEquals("?", Configuration.loadFansPref(context(), widgetId));
		assertEquals("false", Configuration.loadIsUpdatingPref(context(), widgetId));
		assertEquals("Red", Configuration.loadColorPref(context(), widgetId));
		assertEquals("follow @exampledev", ShadowToast.getTextOfLatestToast());
	}

	// The crash report goes to the widget's bug-report address, which the JVM's proxy setting
	// sends to a server on this machine.
	@Test
	public void crashTraceIsSavedThenPostedAfterACaughtFailure() throws IOException {
		// Thread-safe, because the server's handler adds to it on its own thread while the test
		// reads it.
		List<String> reports = new CopyOnWriteArrayList<String>();
		HttpServer bugs = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bugs.createContext("/", exchange -> {
			reports.add(exchange.getRequestURI() + " " + new String(
					exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A 200 answer with no body; submitStackTraces deletes a trace only on a 2xx answer.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		bugs.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(bugs.getAddress().getPort()));
		try {
			int widgetId = configuredWidget("Black");
			// Hands a crash to the installed default handler as a dying thread would; exactly one
			// trace file must follow.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("crash for the report"));
			File[] traces = context().getFilesDir().listFiles();
			assertEquals(1, traces.length);
			// The first fetch has no earlier count to compare with: a caught failure.
			tap(widgetId);
			// The trace was posted and, once answered with 200, deleted.
			assertEquals(0, context().getFilesDir().listFiles().length);
			assertEquals(1, reports.size());
			assertTrue(reports.get(0).startsWith(FbPageLikesWidget.BUG_REPORT_URL + " "));
			assertTrue(reports.get(0).contains("crash for the report"));
		} finally {
			// Cleared even on failure, so later tests do not send HTTP through the stopped server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			bugs.stop(0);
		}
	}
}
