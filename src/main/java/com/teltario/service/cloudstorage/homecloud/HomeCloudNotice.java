/*
 * Activity that shows the homecloud_notice layout; on back it runs the default back handling and
 * then calls onDestroy itself.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.app.Activity;
import android.os.Bundle;

import com.teltario.service.cloudstorage.R;

public class HomeCloudNotice extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homecloud_notice);
	}
	
	public void onBackPressed(){
	    super.onBackPressed();
	    onDestroy();
	}
}
