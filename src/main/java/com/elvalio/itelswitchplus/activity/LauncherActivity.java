/*
 * Serves as the entry point: it starts crash reporting, then opens the login screen, or, when
 * started with the "exit" extra that the Exit menu items send, goes to the device home screen. In
 * both cases it finishes itself.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class LauncherActivity  extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		Intent intent;
		if(getIntent().getBooleanExtra("exit", false)==false){
			intent = new Intent(this, LoginActivity.class);
		}else {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
		finish();
	}
}
