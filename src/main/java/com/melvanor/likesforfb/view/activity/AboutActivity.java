/*
 * Shows the about screen by inflating the about layout when the activity is created.
 */
package com.melvanor.likesforfb.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.melvanor.likesforfb.R;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
