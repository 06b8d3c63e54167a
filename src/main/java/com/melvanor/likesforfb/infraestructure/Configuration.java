package com.melvanor.likesforfb.infraestructure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nullwire.trace.ExceptionHandler;
import com.melvanor.likesforfb.FbPageLikesWidget;
import com.melvanor.likesforfb.R;
import com.melvanor.likesforfb.model.entities.FbPage;
import com.melvanor.likesforfb.util.io.FbPageGetter;
import com.melvanor.likesforfb.util.io.ShareUtils;
import com.melvanor.likesforfb.view.activity.AboutActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Configuration extends Activity {

	public final static String BUG_REPORT_URL = "http://bugs.example/android/bugs/server.php";

	private static final String PREFS_NAME = "FacebookPageFansWidget_prefs";

	private static final String FBLIKE_PAGE_COLOR_KEY = "color";

	private static final String FB_PAGE_NAME_KEY = "fbpage_name";

	private static final String FB_PAGE_FANS_NAME_KEY = "fans";

	/**
	 * Every key is a prefix followed by the widget id, so each widget has its own entries, e.g.
	 * "fbpage_id" with id 42 becomes "fbpage_id42".
	 */
	private static final String FB_PAGE_ID_KEY = "fbpage_id";

	private static final String FB_PAGE_LINK_KEY = "fbpage_link";

	private static final String FB_IS_UPDATING_NAME_KEY = "is_updating";

	private ProgressDialog pDialog;

	private EditText fbPageNameEdit;

	private AlertDialog alert;

	private AdView adView;

	/**
	 * Stays invalid when the launching intent has no extras or lacks the widget id.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private List<FbPage> pages = new ArrayList<FbPage>();

	Spinner spinner;

	@Override
	protected void onResume() {
		super.onResume();
		// One ad view for the screen's life; each resume loads an ad into it.
		if (adView == null) {
			adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");

			LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
			layout.addView(adView);
		}

		adView.loadAd(new AdRequest());
	}

	@Override
	protected void onDestroy() {
		// adView is only created in onResume, so it can still be null here if the activity never
		// resumed.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so that crashes during the rest of setup are also
		// reported to BUG_REPORT_URL.
		ExceptionHandler.register(this, BUG_REPORT_URL);
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Must be requested before setContentView; the custom title layout can only be set after
		// the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.configuration);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		final Button btnConnect = (Button) findViewById(R.id.save_button);

		String[] strings = { "Widget Blue", "Black", "Grey", "Red", "Green" };

		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, strings);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = (Spinner) findViewById(R.id.colors_spinner);
		spinner.setAdapter(spinnerArrayAdapter);

		pDialog = new ProgressDialog(this);

		// Find the EditText
		fbPageNameEdit = (EditText) findViewById(R.id.fbpage_name);

		// Connect Button
		btnConnect.setOnClickListener(mOnClickListener);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only schedules the close; the remaining lines of onCreate still run with
			// the invalid id.
			finish();
		}

		// The watcher is attached before the saved name is written into the field, so the button's
		// enabled state and icon match that name from the start.
		fbPageNameEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (fbPageNameEdit.getText().length() == 0) {
					btnConnect.setEnabled(false);
					Drawable img = getResources().getDrawable(
							R.drawable.login_icon_disabled);
					// setCompoundDrawables uses the drawable's own bounds, so without these the
					// icon would have zero size. 22 by 22 is the fixed icon size in both branches.
					img.setBounds(0, 0, 22, 22);
					btnConnect.setCompoundDrawables(null, null, img, null);

				} else {
					btnConnect.setEnabled(true);
					Drawable img = getResources().getDrawable(
							R.drawable.login_icon);
					img.setBounds(0, 0, 22, 22);
					btnConnect.setCompoundDrawables(null, null, img, null);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Show the saved page name
		fbPageNameEdit.setText(loadNamePref(Configuration.this, mAppWidgetId));
	}

	/**
	 * Runs on the TestnameTask background thread because the search goes over the network. It
	 * returns false when nothing matches, when a single match fails the page checks or when the
	 * JSON cannot be parsed.
	 * With exactly one match it saves id, name, link and color and finishes the activity.
	 */
	private boolean testConnectionAndSave(Context context) {

		boolean result = true;

		String fbPage = fbPageNameEdit.getText().toString();

		// Cleared before every search so a stale list from a previous tap is not reused.
		pages = new ArrayList<FbPage>();

		try {
			// This local list shadows the field. The field was just reset so that a list from an
			// earlier search cannot reach the size checks in TestnameTask.
			List<FbPage> pages = FbPageGetter.searchFbPage(fbPage);

			// Only an exact single match is saved directly, and only if it is a page that exists
			// as a fan page.
			if (pages.size() == 1) {
				FbPage page = pages.get(0);
				if (FbPageGetter.isFacebookPage(page)
						&& FbPageGetter.existFanPage(page)) {

					Configuration.saveIdPref(Configuration.this, mAppWidgetId,
							page.getId());

					Configuration.saveNamePref(Configuration.this,
							mAppWidgetId, FbPageGetter.capitalize(page
									.getName()));

					Configuration.saveLinkPref(Configuration.this,
							mAppWidgetId, page.getLink());

					// Stores the spinner's display text as the color, e.g. "Widget Blue" or "Red".
					Configuration.saveColorPref(Configuration.this,
							mAppWidgetId, spinner.getSelectedItem().toString());

					returnOkAndFinish();

				} else {
					result = false;
				}

			} else {
				// Several matches go to the selector through the field. No match is reported like a
				// missing page.
				this.pages = pages;
				result = pages.size() > 1;
			}
		} catch (JSONException e) {
			// A parse failure is reported like a missing page, so the user sees the "does not
			// exist" alert.
			ExceptionHandler.submitStackTraces();
			result = false;
		}

		return result;
	}

	public void showAlertDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Page name does not exist or connection was lost")
				.setCancelable(false).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		alert = builder.create();
		alert.show();
	}

	public void showAlertDialog(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg).setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert = builder.create();
		alert.show();
	}

	private void showPageSelector() throws UnsupportedEncodingException {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a Page");

		// Generate the selection list
		CharSequence[] choiceList = new CharSequence[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			// Round-trips the name through the platform default charset before it is shown.
			byte[] nameBytes = pages.get(i).getName().getBytes();
			choiceList[i] = new String(nameBytes) + "\n"
					+ pages.get(i).getCategory();
		}

		// No item is preselected
		int selected = -1;
		builder.setSingleChoiceItems(choiceList, selected,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The id must be saved before the update task below is created, since the
						// task is handed loadIdPref's value.
						Configuration.saveIdPref(Configuration.this,
								mAppWidgetId, pages.get(which).getId());

						Configuration.saveNamePref(Configuration.this,
								mAppWidgetId, FbPageGetter.capitalize(pages
										.get(which).getName()));

						Configuration.saveLinkPref(Configuration.this,
								mAppWidgetId, pages.get(which).getLink());

						Configuration.saveColorPref(Configuration.this,
								mAppWidgetId, spinner.getSelectedItem()
										.toString());

						// Push widget update with the newly selected page
						final FbPageLikesWidget.UpdateTask task = new FbPageLikesWidget.UpdateTask(
								mAppWidgetId, Configuration.this, loadIdPref(
										Configuration.this, mAppWidgetId));
						task.execute();

						dialog.dismiss();

						// Tapping a choice both saves and closes, so there is no separate confirm
						// step.
						returnOkAndFinish();
					}

				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showDialog() {
		pDialog.setMessage("Loading. Please wait...");
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	public void cancelDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	// Returns the OK response with appWidgetId
	private void returnOkAndFinish() {
		// The host places the widget only on RESULT_OK carrying the same widget id that it sent
		// in.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The progress dialog opened here is dismissed in TestnameTask.onPostExecute.
			showDialog();
			new TestnameTask(Configuration.this).execute();

		}
	};

	/**
	 * Runs the page search off the UI thread and then picks the outcome on the UI thread: error
	 * alert, page selector, or nothing when the activity already finished.
	 */
	private class TestnameTask extends AsyncTask<Void, String, Void> {
		private Context context;

		private boolean exist = false;

		public TestnameTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			exist = testConnectionAndSave(context);

			// The update task reads the id back from preferences, so it must run after
			// testConnectionAndSave has written it. For example, id "123" saved for widget 42 is
			// read from key "fbpage_id42".
			if (exist && pages.size() == 0) {
				// Push widget update with the newly saved page
				final FbPageLikesWidget.UpdateTask task = new FbPageLikesWidget.UpdateTask(
						mAppWidgetId, context, loadIdPref(context,
								mAppWidgetId));
				task.execute();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The order matters: the error alert is shown first, then the progress dialog is
			// dismissed, and only then may the selector open. Any exception here, including an
			// encoding failure from the selector, resets the widget's updating flag to "false".
			try {
				if (!exist) {
					showAlertDialog(context);
				}

				cancelDialog();
				if (exist && pages.size() > 0) {
					showPageSelector();
				}

			} catch (Exception e) {
				saveIsUpdatingPref(context, mAppWidgetId, "false");
			}
		}
	}

	// Write the color to the SharedPreferences object for this widget
	public static void saveColorPref(Context context, int appWidgetId,
			String color) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (prefs != null) {
			prefs.putString(FBLIKE_PAGE_COLOR_KEY + appWidgetId, color);
			prefs.commit();
		}
	}

	// Read the color for this widget; empty if none is saved
	public static String loadColorPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(FBLIKE_PAGE_COLOR_KEY + appWidgetId,
					null);

			return (value != null) ? value : "";
		} else {
			return "";
		}
	}

	// Write the page name to the SharedPreferences object for this widget
	public static void saveNamePref(Context context, int appWidgetId,
			String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (prefs != null) {
			prefs.putString(FB_PAGE_NAME_KEY + appWidgetId, text);
			prefs.commit();
		}
	}

	// Read the page name from the SharedPreferences object for this widget.
	// If there is no preference saved, return an empty string
	public static String loadNamePref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(FB_PAGE_NAME_KEY + appWidgetId,
					null);

			return (value != null) ? value : "";
		} else {
			return "";
		}
	}

	// Delete the page name pref for this widget
	public static void deleteNamePref(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(FB_PAGE_NAME_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	// Write the id to the SharedPreferences object for this widget
	public static void saveIdPref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (prefs != null) {
			prefs.putString(FB_PAGE_ID_KEY + appWidgetId, text);
			prefs.commit();
		}
	}

	// Read the id from the SharedPreferences object for this widget.
	// If there is no preference saved, return an empty string
	public static String loadIdPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(FB_PAGE_ID_KEY + appWidgetId, null);

			return (value != null) ? value : "";
		} else {
			return "";
		}
	}

	// Delete the link pref for this widget
	public static void deleteLinkPref(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(FB_PAGE_LINK_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	// Write the link to the SharedPreferences object for this widget
	public static void saveLinkPref(Context context, int appWidgetId,
			String pageLink) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (prefs != null) {
			prefs.putString(FB_PAGE_LINK_KEY + appWidgetId, pageLink);
			prefs.commit();
		}
	}

	// Read the link from the SharedPreferences object for this widget.
	// If there is no preference saved, return an empty string
	public static String loadLinkPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs
					.getString(FB_PAGE_LINK_KEY + appWidgetId, null);

			return (value != null) ? value : "";
		} else {
			return "";
		}
	}

	// Delete the id pref for this widget
	public static void deleteIdPref(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(FB_PAGE_ID_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	// Write the fans count to the SharedPreferences object for this widget
	public static void saveFansPref(Context context, int appWidgetId,
			String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (prefs != null) {
			prefs.putString(FB_PAGE_FANS_NAME_KEY + appWidgetId, text);
			prefs.commit();
		}
	}

	// Read the fans count from the SharedPreferences object for this widget.
	// If there is no preference saved, return "?"
	public static String loadFansPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(FB_PAGE_FANS_NAME_KEY + appWidgetId,
					null);

			return (value != null) ? value : "?";
		} else {
			return "?";
		}
	}

	// Delete the fans pref for this widget
	public static void deleteFansPref(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(FB_PAGE_FANS_NAME_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	// Write the updating flag to the SharedPreferences object for this widget
	public static void saveIsUpdatingPref(Context context, int appWidgetId,
			String isUpdating) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (prefs != null) {
			prefs.putString(FB_IS_UPDATING_NAME_KEY + appWidgetId, isUpdating);
			prefs.commit();
		}
	}

	// Read the updating flag from the SharedPreferences object for this widget.
	// Anything other than "true" is reported as "false"
	public static String loadIsUpdatingPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String isUpdating = prefs.getString(FB_IS_UPDATING_NAME_KEY
				+ appWidgetId, "false");

		// The stored value defaults to "false" when the key is absent.
		return (isUpdating != null && isUpdating.equals("true")) ? "true"
				: "false";
	}

	// Delete the updating flag for this widget
	public static void deleteIsUpdatingPref(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(FB_IS_UPDATING_NAME_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	/**
	 * Removes every per-widget key except the color key.
	 */
	public static void deletePrefs(Context context, int appWidgetId) {
		deleteFansPref(context, appWidgetId);
		deleteNamePref(context, appWidgetId);
		deleteIdPref(context, appWidgetId);
		deleteLinkPref(context, appWidgetId);
		deleteIsUpdatingPref(context, appWidgetId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
			ShareUtils
					.shareIntent(
							this,
							"Likes Widget for Facebook-Pages",
							"I've been using 'Likes Widget for Facebook-Pages'. Check it out from your Android phone:\n"
									+ "http://market.android.com/search?q=pname:com.melvanor.likesforfb",
							"Share 'Likes Widget for Facebook-Pages'");
			return true;

		case R.id.recommend:
			ShareUtils
					.sendMailIntent(
							this,
							"The Android app, 'Likes Widget for Facebook-Pages', has been recommended for you",
							"I've been using 'Likes Widget for Facebook-Pages' and I think you might like it. Check it out from your Android phone:\n"
									+ "http://market.android.com/search?q=pname:com.melvanor.likesforfb",
							null, "Recommend");

			return true;

		case R.id.about:
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			return true;

		default:
			// Invoke the superclass to handle it.
			return super.onOptionsItemSelected(item);

		}
	}
}
