/*
 * When a stored logged-in flag is set, it forwards to MTCRichGraphicsActivity and closes.
 * Otherwise the login button opens a Facebook session. Once the session is open, a "me" request
 * fetches the user into the static field and opens ProfileActivity with id "New User".
 * onActivityResult passes the login result to the active session, which that session needs in
 * order to open.
 */
package com.zenbeto.spst;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import util.DBConstants;

/**
 * The launcher: a signed-in user goes straight to the timeline; anyone else signs in with
 * Facebook and then fills in the profile.
 */
public class MainActivity extends Activity {

	/**
	 * Set only by the me-request callback, and stays null until a Facebook login completes in this
	 * process.
	 */
	public static GraphUser me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				DBConstants.KEY_IS_LOGGED_IN, false)) {
			startActivity(new Intent(this, MTCRichGraphicsActivity.class));
			finish();
			// Returning here stops onCreate from inflating the login layout after finish.
			return;
		}
		setContentView(R.layout.activity_main);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(MainActivity.this, true, callback);
			}
		});
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The callback runs on every session state change. Only an open session triggers the
			// user request, so closed or failed states do nothing.
			if (session.isOpened()) {
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						me = user;
						startActivity(new Intent(MainActivity.this, ProfileActivity.class)
								.putExtra("id", "New User"));
						finish();
					}
				}).executeAsync();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			// Without this hand-off the SDK never sees the login result, the session stays
			// unopened and the callback never fetches the user.
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
