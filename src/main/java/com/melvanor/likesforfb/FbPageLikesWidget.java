/*
 * Home-screen widget provider that shows a page's name and like count for each widget id and
 * refreshes them when the widget is tapped. onUpdate rebuilds each widget from the preferences
 * Configuration keeps per widget id, and binds its tap targets to a broadcast carrying
 * ACTION_WIDGET_UPDATING and that id. onReceive turns that broadcast into an UpdateTask. The task
 * fetches the page through FbPageGetter, saves the new count and shows its change since the last
 * saved count. A per-widget "true"/"false" updating preference keeps one refresh running at a
 * time: onPreExecute sets it, and onPostExecute and onUpdate clear it.
 */
package com.melvanor.likesforfb;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;
import com.melvanor.likesforfb.infraestructure.Configuration;
import com.melvanor.likesforfb.model.entities.FbPage;
import com.melvanor.likesforfb.util.io.FbPageGetter;

public class FbPageLikesWidget extends AppWidgetProvider {
	public final static String URI_SCHEME = "facebook_likes_widget";
	public final static String BUG_REPORT_URL = "http://www.bugreports.example/android/bugs/server.php";
	/**
	 * Action of the refresh broadcast; onReceive matches it with equals, so the sender and
	 * receiver must use this same field.
	 */
	public static String ACTION_WIDGET_UPDATING = "updating";


	/**
	 * Builds each widget only from saved preferences, with no network call; fresh data comes only
	 * from UpdateTask.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		ExceptionHandler.register(context, BUG_REPORT_URL);
		for (int id : appWidgetIds) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			Intent updating = new Intent(context, FbPageLikesWidget.class);
			updating.setAction(FbPageLikesWidget.ACTION_WIDGET_UPDATING);
			updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			// The widget id is the request code because these intents differ only in their extras,
			// which PendingIntent matching ignores; with a shared code, every widget's click would
			// carry the same id.
			PendingIntent updatingIntentClick = PendingIntent.getBroadcast(
					context, id, updating, 0);
			// Every visible part except the go button sends the refresh broadcast; go opens the
			// page link instead.
			updateViews.setOnClickPendingIntent(R.id.widget_layout, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.page_name, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.fans_layout, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.fans_labels_layout, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.people, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.fans_number, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.updating, updatingIntentClick);

			// Any exception while loading or binding the link and name is ignored, leaving the go
			// button unbound and the name as the layout has it.
			try {
				String link = Configuration.loadLinkPref(context,id);
				String name = Configuration.loadNamePref(context,id);

				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(link.replace("http://www.", "http://m.")));
				PendingIntent userIntent = PendingIntent.getActivity(context,
						id, i, 0);
				updateViews.setOnClickPendingIntent(R.id.go, userIntent);
				updateViews.setTextViewText(R.id.page_name, name);
			} catch (Exception e) {}
			
			try {
				String fans = Configuration.loadFansPref(context,id);
				updateViews.setTextViewText(R.id.fans_number, fans);
			}
			catch (Exception e) {}
			String color = Configuration.loadColorPref(context, id);
			// The background of the saved colour, as UpdateTask draws it.
			updateViews.setImageViewResource(R.id.backgroundImage,
					color.equals("Black") ? R.drawable.layout_background_black
					: color.equals("Widget Blue") ? R.drawable.layout_background_blue
					: color.equals("Red") ? R.drawable.layout_background_red
					: color.equals("Green") ? R.drawable.layout_background_green
					: R.drawable.layout_background_grey);
			try {
				// Clearing the flag here means the next tap starts a new UpdateTask instead of
				// showing the wait toast.
				Configuration.saveIsUpdatingPref(context,id, "false");
			}
			catch (Exception e) {
				ExceptionHandler.submitStackTraces();
			}
			
			
			updateViews.setTextViewText(R.id.updating, "Click for update");

			// Replaces this widget's whole view set with the one built above.
			appWidgetManager.updateAppWidget(id, updateViews);

		}
	}

	@Override
	public void onEnabled(Context context) {

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME
					+ "://widget/id/"), String.valueOf(appWidgetId)));
			Toast.makeText(context, "follow @exampledev", Toast.LENGTH_SHORT)
					.show();
			// Drops the preferences saved for this widget id.
			Configuration.deletePrefs(context, appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * The delete action is passed by hand to onDeleted for one id, and the refresh action starts
	 * an update; other actions go to the base class, which sends them to onUpdate and the other
	 * callbacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			final Bundle extras = intent.getExtras();
			// Broadcasts with no widget id are ignored.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals(ACTION_WIDGET_UPDATING)) {
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				String name = Configuration.loadNamePref(context,appWidgetId);
				String id=Configuration.loadIdPref(context, appWidgetId);
				// When no page id is saved, the saved name is used as the lookup key and saved as
				// the id, so later taps read it directly.
				if(id==null||id.equals("")){
					id=name;
					Configuration.saveIdPref(context, appWidgetId, id);
				}
				
				// Only the exact value "false" starts a task; any other value, including "true",
				// shows the wait toast, so taps during a fetch do not start a second one.
				if (Configuration.loadIsUpdatingPref(context, appWidgetId).equals("false"))
					new UpdateTask(appWidgetId,context,id).execute();
				else
					Toast.makeText(context, "Updating. Please Wait...",
							Toast.LENGTH_SHORT).show();

			} else
				super.onReceive(context, intent);

		} else
			super.onReceive(context, intent);

	}

	/**
	 * One refresh of one widget, built on the UI thread in onReceive; the worker thread fills in
	 * name, and doInBackground waits for that thread.
	 */
	public static class UpdateTask extends AsyncTask<Void, String, Void> {
		private int appWidgetId;
		private Context context;
		private String id;
		private String name;
		Thread updateThread;

		public UpdateTask(int appWidgetId, Context context, String id) {
			ExceptionHandler.register(context, BUG_REPORT_URL);
			this.appWidgetId = appWidgetId;
			this.context = context;
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the fetch begins, so taps that arrive during the fetch
			// see "true".
			Configuration.saveIsUpdatingPref(context, appWidgetId,"true");
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			updateViews.setTextViewText(R.id.updating, " updating... ");
			// get an update on the widget to set the updating text
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// updateAppWidget replaces the whole view set, so until the thread pushes its own
			// views the widget shows the layout defaults plus this status text.
			manager.updateAppWidget(appWidgetId, updateViews);
		}

		@Override
		protected Void doInBackground(Void... params) {

			updateThread = new Thread() {
				@Override
				public void run() {
					// Built from scratch, so the click bindings and background must be set again;
					// none carry over from onUpdate.
					RemoteViews updateViews = new RemoteViews(context
							.getPackageName(), R.layout.widget);


					
					boolean end = false;
					String fans="";
					String link ="";
					String increment="";
					int incrementInt=0;
					
					Intent updating = new Intent(context,
							FbPageLikesWidget.class);
					updating.setAction(FbPageLikesWidget.ACTION_WIDGET_UPDATING);
					updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								appWidgetId);
					// Same action, extra and request code as in onUpdate, so both paths yield the
					// same broadcast.
					PendingIntent updatingIntentClick = PendingIntent
								.getBroadcast(context, appWidgetId, updating, 0);
					updateViews.setOnClickPendingIntent(R.id.widget_layout, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.page_name, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_layout, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_labels_layout, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.people, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_number, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_number_change, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.updating, updatingIntentClick);
					
					// Exact, case-sensitive match on the saved colour name; any other value, such
					// as "Blue", gets the grey background.
					if(Configuration.loadColorPref(context, appWidgetId).equals("Black")){
						updateViews.setImageViewResource(R.id.backgroundImage, R.drawable.layout_background_black);
					}
					else if(Configuration.loadColorPref(context, appWidgetId).equals("Widget Blue")){
						updateViews.setImageViewResource(R.id.backgroundImage, R.drawable.layout_background_blue);
					}
					else if(Configuration.loadColorPref(context, appWidgetId).equals("Red")){
						updateViews.setImageViewResource(R.id.backgroundImage, R.drawable.layout_background_red);
					}
					else if(Configuration.loadColorPref(context, appWidgetId).equals("Green")){
						updateViews.setImageViewResource(R.id.backgroundImage, R.drawable.layout_background_green);
					}
					else{
						updateViews.setImageViewResource(R.id.backgroundImage, R.drawable.layout_background_grey);
					}
						
					
					try{
						if(!Configuration.loadNamePref(context, appWidgetId).equals(null))
							id=Configuration.loadIdPref(context, appWidgetId);
						FbPage page = FbPageGetter.getFbPage(id);
						
						// An empty page id from the getter marks a connection error. The saved name,
						// count and link are shown again with the error text.
						if(page.getId().equals("")){
							updateViews.setTextViewText(R.id.updating,"Connection error");
							updateViews.setTextViewText(R.id.page_name,
									Configuration.loadNamePref(context, appWidgetId));
							updateViews.setTextViewText(R.id.fans_number,
									Configuration.loadFansPref(context, appWidgetId));
							updateViews.setOnClickPendingIntent(R.id.go, PendingIntent.getActivity(
									context, appWidgetId, new Intent(Intent.ACTION_VIEW, Uri.parse(
											Configuration.loadLinkPref(context, appWidgetId).replace(
													"http://www.", "http://m."))), 0));
							// Skips the count update and the second block, so the saved count
							// stays as it was; the views built here are still pushed at the end.
							end=true;
						}
						
						if(!end){
							name = page.getName();
							fans  =page.getLikes();
							link = page.getLink();
							
							// The old count is read before the new one overwrites it. Example:
							// saved "120", fetched "125" gives 5. If either value is not an
							// integer, parseInt throws after the save, incrementInt stays 0, and
							// the catch below resets the flag.
							String lastFans = Configuration.loadFansPref(context, appWidgetId);
							Configuration.saveFansPref(context, appWidgetId, fans);

							incrementInt = Integer.parseInt(fans)-Integer.parseInt(lastFans);
							increment=String.valueOf(incrementInt);
						}
						 
				}
				catch(Exception e){
					Configuration.saveIsUpdatingPref(context, appWidgetId, "false");
					ExceptionHandler.submitStackTraces();
					
				}
					// Also runs after an exception in the block above, showing whatever name, fans
					// and link were set before it was thrown.
					if(!end){

						try{
						
						updateViews.setTextViewText(R.id.page_name,name);
						updateViews.setTextViewText(R.id.updating, "");
									
						updateViews.setTextViewText(R.id.fans_number, fans);
						// The status line ends with the value of FbPageGetter.now(); the empty
						// text set just before is overwritten in the same view set.
						updateViews.setTextViewText(R.id.updating, FbPageGetter.now());
						
						
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(link.replace(
										"http://www.", "http://m.")));

						PendingIntent userIntent = PendingIntent.getActivity(
								context, appWidgetId, i, 0);

						updateViews.setOnClickPendingIntent(R.id.go, userIntent);
						
						// A positive change gets a " +" prefix and green text; a negative one
						// already carries its minus sign from valueOf, so -3 shows as " -3" in
						// red. Zero hides the view with GONE, so it takes no layout space.
						if(incrementInt>0){
							updateViews.setTextViewText(R.id.fans_number_change, " +"+increment);		
							updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#00FF00"));
							updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);
						}
						else if(incrementInt<0){
							updateViews.setTextViewText(R.id.fans_number_change, " "+increment);
							updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#FF0000"));
							updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);
						}
						else{
							updateViews.setViewVisibility(R.id.fans_number_change, View.GONE);
						}
					}
										catch(Exception e){
										Configuration.saveIsUpdatingPref(context, appWidgetId, "false");
										ExceptionHandler.submitStackTraces();
										
									}
					}

					// The single push for every path: success, connection error, or a caught
					// exception.
					AppWidgetManager manager = AppWidgetManager
							.getInstance(context);
					manager.updateAppWidget(appWidgetId, updateViews);
				}
			};
			updateThread.start();
			// The task ends with the thread, so the flag stays "true" until the fetch is over.
			try {
				updateThread.join();
			} catch (InterruptedException e) {}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after join returns, clearing the flag so the next tap can
			// start a new task.
			Configuration.saveIsUpdatingPref(context, appWidgetId,"false");
		}
	}
}
