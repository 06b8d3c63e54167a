package com.melvanor.likesforfb.util.io;

import android.net.Uri;

import com.melvanor.likesforfb.model.entities.FbPage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads pages from the pages service (Graph API). Its base address is the system property
 * "graph.url", the public Graph API when it is not set.
 */
public class FbPageGetter {
	private static final String GRAPH_URL = "https://graph.facebook.com/";

	private static final String FACEBOOK_LINK = "http://www.facebook.com/";

	// The page whose id, or name when no id is stored, is given; its id is "" when the service
	// is unreachable or does not know the page.
	public static FbPage getFbPage(String id) {
		try {
			return toFbPage(new JSONObject(get(Uri.encode(id))));
		} catch (Exception e) {
			return new FbPage("", "", "", "", "");
		}
	}

	// Every page whose name matches; throws JSONException when the service gives no answer.
	public static List<FbPage> searchFbPage(String name) throws JSONException {
		JSONArray data = new JSONObject(get("search?q=" + Uri.encode(name) + "&type=page"))
				.getJSONArray("data");
		List<FbPage> pages = new ArrayList<FbPage>();
		for (int i = 0; i < data.length(); i++) {
			pages.add(toFbPage(data.getJSONObject(i)));
		}
		return pages;
	}

	public static boolean isFacebookPage(FbPage page) {
		return page.getLink().startsWith(FACEBOOK_LINK);
	}

	// A fan page is one that the service finds with a likes count.
	public static boolean existFanPage(FbPage page) {
		FbPage found = getFbPage(page.getId());
		return !found.getId().equals("") && !found.getLikes().equals("");
	}

	public static String capitalize(String name) {
		StringBuilder capitalized = new StringBuilder(name);
		for (int i = 0; i < capitalized.length(); i++) {
			if (i == 0 || Character.isWhitespace(capitalized.charAt(i - 1))) {
				capitalized.setCharAt(i, Character.toUpperCase(capitalized.charAt(i)));
			}
		}
		return capitalized.toString();
	}

	public static String now() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
				new Date());
	}

	private static FbPage toFbPage(JSONObject page) {
		return new FbPage(page.optString("id"), page.optString("name"),
				page.optString("likes"), page.optString("link"), page.optString("category"));
	}

	// The body of a GET below the service's address; empty when the request fails.
	private static String get(String path) {
		try (InputStream in = new URL(System.getProperty("graph.url", GRAPH_URL) + path)
				.openStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
