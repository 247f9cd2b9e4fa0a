/*
 * Shows the about-us layout under a framework action bar titled "About Us" with its home button
 * enabled as an up arrow. Pressing that arrow finishes the activity, so the user returns to
 * whatever screen lies below it in the back stack.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

@SuppressLint("NewApi")
public class AboutUsActivity extends Activity
{
	ActionBar act;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		act = getActionBar();
		act.setTitle("About Us");
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Only the home id is handled here; any other item goes to the base class.
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

}
