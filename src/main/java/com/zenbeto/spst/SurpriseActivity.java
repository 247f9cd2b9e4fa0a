package com.zenbeto.spst;

import android.app.Activity;
import android.os.Bundle;

/**
 * The trip's surprise list, started from the trip screen's menu with the trip_id.
 */
public class SurpriseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs a theme with an action bar, or getActionBar answers null.
		getActionBar().setTitle("Surprise");
	}
}
