/*
 * Shows the contact-us layout under a support-library action bar titled "Contact Us" with an up
 * arrow.
 */
package com.zenbeto.spst;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class ContactUsActivity extends ActionBarActivity {
	ActionBar act;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
		act = getSupportActionBar();
		act.setTitle("Contact Us");
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up does not just pop this screen: it opens MTCRichGraphicsActivity explicitly and
			// then finishes, so the timeline is shown even if something else was below.
			Intent intent = new Intent(this, MTCRichGraphicsActivity.class);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
