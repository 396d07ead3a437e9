package com.b2i.biiCADoFree;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	// URL the app was opened with; WebIntent hands it on once and clears it.
	public String newUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		takeUrl(getIntent());
		loadUrl(launchUrl);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		takeUrl(intent);
	}

	private void takeUrl(Intent intent) {
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			newUrl = intent.getData().toString();
		}
	}
}
