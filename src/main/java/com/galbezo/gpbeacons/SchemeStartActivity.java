/*
 * Opens FullscreenActivity, reusing an existing instance if there is one, then closes itself.
 */
package com.galbezo.gpbeacons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class SchemeStartActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, FullscreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		getIntent().getData();
		startActivity(intent);
		finish();
	}
}
