/*
 * Activity that loads its layout and, on first creation only, builds the settings fragment from
 * its launching intent and places it in the content container; a static field holds it from
 * onCreate to onDestroy.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.app.Activity;
import android.os.Bundle;

import com.teltario.service.cloudstorage.R;

/**
 * Hosts the AutoUploadSetting fragment, handing it the intent's "userid" and "token" as its
 * arguments. instance is the open screen, so AutoUploadService can close it when the account goes.
 */
public class AutoUpdateSetting extends Activity {
	public static AutoUpdateSetting instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		// After recreation the fragment manager restores the earlier fragment with its arguments,
		// and replacing it here would throw that restored state away.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("userid", getIntent().getStringExtra("userid"));
			args.putString("token", getIntent().getStringExtra("token"));
			AutoUploadSetting fragment = new AutoUploadSetting();
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it still points here, so a newer instance created before this one is
		// destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
