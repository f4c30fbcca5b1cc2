/*
 * Gates first run on the authorization client: a passed check stores appInitialized in
 * THNPreferences, starts PMLauncherActivity and finishes this screen, while a failed one leaves
 * the screen as it is.
 */
package com.velvotro.android.THN.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilano.digital.authorization.AuthorizationClient;

/**
 * First run: the carrier authorization. Only a passed check marks the app initialized and goes on
 * to the launcher (splash, then dashboard); otherwise the client's page or dialog stays.
 */
public class PMAppActivationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (new AuthorizationClient(this).isAuthorized()) {
			// commit writes synchronously, so the flag is saved before the launcher starts.
			getSharedPreferences("THNPreferences", MODE_PRIVATE).edit().putBoolean("appInitialized", true).commit();
			startActivity(new Intent(this, PMLauncherActivity.class));
			finish();
		}
	}
}
