package com.melvanor.likesforfb.infraestructure;

import static com.melvanor.likesforfb.WidgetHost.awaitUpdate;
import static com.melvanor.likesforfb.WidgetHost.context;
import static com.melvanor.likesforfb.WidgetHost.openConfiguration;
import static com.melvanor.likesforfb.WidgetHost.placeWidget;
import static com.melvanor.likesforfb.WidgetHost.save;
import static com.melvanor.likesforfb.WidgetHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdView;
import com.melvanor.likesforfb.R;
import com.melvanor.likesforfb.WidgetHost;
import com.melvanor.likesforfb.view.activity.AboutActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	/**
	 * The first name is lower case so the saved name shows capitalize at work, and the last row
	 * leaves its likes field empty, which makes it no fan page.
	 */
	private static final String PAGES = "1001\tcoffee lovers\tFood/beverages\t1200\thttp://www.facebook.com/coffeelovers\n"
			+ "1002\tTea Lovers\tFood/beverages\t874\thttp://www.facebook.com/tealovers\n"
			+ "1003\tTea House\tRestaurant/cafe\t211\thttp://www.facebook.com/teahouse\n"
			+ "1004\tQuiet Corner\tCommunity\t\thttp://www.facebook.com/quietcorner\n";

	/**
	 * One message serves a page with no likes count, a name with no match and a lost connection
	 * alike.
	 */
	private static final String ALERT = "Page name does not exist or connection was lost";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer graph;

	@Before
	public void startGraph() throws IOException {
		// Writes PAGES to a fresh file and serves it; startGraph also points graph.url at the
		// server.
		graph = WidgetHost.startGraph(Files.write(folder.newFile().toPath(),
				PAGES.getBytes(StandardCharsets.UTF_8)).toString());
	}

	@After
	public void stopGraph() {
		graph.stop(0);
	}

	@Test
	public void screenShowsColoursSavedNameAndSaveState() {
		// Widget id 7 is never placed; the screen only needs the id in its intent to load that
		// widget's saved name.
		Configuration.saveNamePref(context(), 7, "Tea House");
		ActivityController<Configuration> screen = Robolectric.buildActivity(Configuration.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
		Configuration configuration = screen.get();
		assertTrue(configuration.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE));
		Spinner colours = configuration.findViewById(R.id.colors_spinner);
		assertEquals(5, colours.getCount());
		assertEquals("Widget Blue", colours.getItemAtPosition(0));
		assertEquals("Green", colours.getItemAtPosition(4));
		EditText name = configuration.findViewById(R.id.fbpage_name);
		Button save = configuration.findViewById(R.id.save_button);
		assertEquals("Tea House", name.getText().toString());
		assertTrue(save.isEnabled());
		// Index 2 of the compound drawables is the right-hand one; emptying the name disables Save
		// and swaps this icon for its disabled form.
		assertEquals(R.drawable.login_icon,
				shadowOf(save.getCompoundDrawables()[2]).getCreatedFromResId());
		name.setText("");
		assertFalse(save.isEnabled());
		assertEquals(R.drawable.login_icon_disabled,
				shadowOf(save.getCompoundDrawables()[2]).getCreatedFromResId());
		// The ad slot holds the banner as its first child, and a pause and resume leaves exactly
		// one child, so the banner is not added twice.
		assertTrue(((ViewGroup) configuration.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
		screen.pause().resume();
		assertEquals(1, ((ViewGroup) configuration.findViewById(R.id.ad)).getChildCount());
		configuration.onBackPressed();
		assertTrue(configuration.isFinishing());
		// Back closes the screen with a cancelled result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
	}

	@Test
	public void screenWithoutWidgetIdCloses() {
		// Built with no widget id in its intent, the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(Configuration.class).setup().get().isFinishing());
	}

	@Test
	public void saveWithOneMatchSavesPageAndUpdatesWidget() {
		int widgetId = placeWidget();
		Configuration configuration = openConfiguration(widgetId);
		((Spinner) configuration.findViewById(R.id.colors_spinner)).setSelection(3);
		save(configuration, "coffee");
		assertEquals("1001", Configuration.loadIdPref(context(), widgetId));
		// Saved capitalized, while the served name is coffee lovers.
		assertEquals("Coffee Lovers", Configuration.loadNamePref(context(), widgetId));
		assertEquals("http://www.facebook.com/coffeelovers",
				Configuration.loadLinkPref(context(), widgetId));
		assertEquals("Red", Configuration.loadColorPref(context(), widgetId));
		assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
		// The result carries the widget id back, as a widget configuration screen must.
		assertEquals(widgetId, shadowOf(configuration).getResultIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(configuration.isFinishing());
		// save also waited for the widget's first update, so the count is already shown.
		assertEquals("1200", text(widgetId, R.id.fans_number));
	}

	@Test
	public void saveWithSeveralMatchesSavesThePickedPage() {
		int widgetId = placeWidget();
		Configuration configuration = openConfiguration(widgetId);
		// Two names contain tea, so the screen asks which page to keep, and each row shows a name
		// and a category.
		save(configuration, "tea");
		ShadowAlertDialog selector = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Select a Page", selector.getTitle().toString());
		assertArrayEquals(new String[] { "Tea Lovers\nFood/beverages", "Tea House\nRestaurant/cafe" },
				new String[] { selector.getItems()[0].toString(), selector.getItems()[1].toString() });
		// The screen stays open until a row is picked.
		assertFalse(configuration.isFinishing());
		selector.clickOnItem(1);
		awaitUpdate(widgetId);
		assertEquals("1003", Configuration.loadIdPref(context(), widgetId));
		assertEquals("Tea House", Configuration.loadNamePref(context(), widgetId));
		assertEquals("http://www.facebook.com/teahouse",
				Configuration.loadLinkPref(context(), widgetId));
		assertEquals("Widget Blue", Configuration.loadColorPref(context(), widgetId));
		assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
		assertTrue(configuration.isFinishing());
		assertEquals("211", text(widgetId, R.id.fans_number));
	}

	@Test
	public void saveAlertsWhenPageIsNoFanPageOrConnectionIsLost() {
		Configuration configuration = openConfiguration(placeWidget());
		// Quiet Corner exists but has no likes count, so it is refused as no fan page.
		save(configuration, "quiet");
		AlertDialog noFanPage = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ALERT, shadowOf(noFanPage).getMessage().toString());
		noFanPage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		save(configuration, "nothing like it");
		AlertDialog noMatch = ShadowAlertDialog.getLatestAlertDialog();
		// Each failure opens a new dialog rather than reusing the last one.
		assertNotSame(noFanPage, noMatch);
		assertEquals(ALERT, shadowOf(noMatch).getMessage().toString());
		noMatch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		graph.stop(0);
		save(configuration, "coffee");
		AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(noFanPage, lost);
		assertTrue(lost.isShowing());
		assertEquals(ALERT, shadowOf(lost).getMessage().toString());
		assertFalse(configuration.isFinishing());
	}

	@Test
	public void menuSharesRecommendsAndOpensAbout() {
		Configuration configuration = openConfiguration(placeWidget());
		ShadowActivity shadow = shadowOf(configuration);
		RoboMenu menu = new RoboMenu(configuration);
		configuration.onCreateOptionsMenu(menu);
		configuration.onOptionsItemSelected(menu.findItem(R.id.share));
		// Each menu action goes through a chooser, and the wrapped intent is read from its
		// EXTRA_INTENT.
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		// The shared text names the app's package.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("pname:com.melvanor.likesforfb"));
		configuration.onOptionsItemSelected(menu.findItem(R.id.recommend));
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals("Recommend", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		// The mail is offered with no recipient set.
		assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
		configuration.onOptionsItemSelected(menu.findItem(R.id.about));
		assertEquals(AboutActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheAppsName() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The about layout's root is a single text view showing the app name.
		TextView content = (TextView) ((ViewGroup) about.findViewById(android.R.id.content))
				.getChildAt(0);
		assertEquals(about.getString(R.string.app_name), content.getText().toString());
	}
}
