package com.melvanor.likesforfb.util.io;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands a text to the apps that can send it, through the system's chooser.
 */
public class ShareUtils {

	public static void shareIntent(Activity activity, String subject, String text,
			String chooserTitle) {
		activity.startActivity(Intent.createChooser(
				sendIntent("text/plain", subject, text), chooserTitle));
	}

	// The recipient is only filled in when one is given.
	public static void sendMailIntent(Activity activity, String subject, String body,
			String to, String chooserTitle) {
		Intent intent = sendIntent("message/rfc822", subject, body);
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		}
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}

	private static Intent sendIntent(String type, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
}
