/*
 * Part of a small replacement for the Dropbox Sync SDK, which cannot be had. Linking is a sign-in
 * service, so this link screen is a plain stand-in: when it runs, it links the account and
 * finishes with RESULT_OK for the activity that started it.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

public class LinkScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DbxAccountManager.getInstance(getApplicationContext(), null, null).link();
		setResult(RESULT_OK);
		finish();
	}
}
