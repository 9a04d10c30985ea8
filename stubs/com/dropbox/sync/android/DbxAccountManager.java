/*
 * Part of a small replacement for the Dropbox Sync SDK, which cannot be had. Linking is a sign-in
 * service, so this is a plain stand-in: startLink records the account as linked and starts the
 * link screen for the request code, whose result the host returns to the activity. The listeners
 * hear each link and unlink.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class DbxAccountManager
{
	private static final String ACTION_LINK = "com.dropbox.sync.android.LINK";

	public interface AccountListener
	{
		void onLinkedAccountChange(DbxAccountManager accountManager, DbxAccount account);
	}

	private static DbxAccountManager sInstance = null;

	private final Context mContext;
	private final DbxAccount mAccount = new DbxAccount(this);
	private final List<AccountListener> mListeners = new ArrayList<AccountListener>();
	private boolean mLinked = false;

	private DbxAccountManager(Context appContext)
	{
		mContext = appContext;
	}

	/** One manager per app. */
	public static DbxAccountManager getInstance(Context appContext, String appKey, String appSecret)
	{
		if (sInstance == null || sInstance.mContext != appContext)
			sInstance = new DbxAccountManager(appContext);
		return sInstance;
	}

	Context getContext()
	{
		return mContext;
	}

	public boolean hasLinkedAccount()
	{
		return mLinked;
	}

	public DbxAccount getLinkedAccount()
	{
		return mLinked ? mAccount : null;
	}

	public void startLink(Activity activity, int requestCode)
	{
		setLinked(true);
		activity.startActivityForResult(new Intent(ACTION_LINK), requestCode);
	}

	public void unlink()
	{
		setLinked(false);
	}

	public void addListener(AccountListener listener)
	{
		mListeners.add(listener);
	}

	public void removeListener(AccountListener listener)
	{
		mListeners.remove(listener);
	}

	private void setLinked(boolean linked)
	{
		mLinked = linked;
		for (AccountListener listener : new ArrayList<AccountListener>(mListeners))
			listener.onLinkedAccountChange(this, mAccount);
	}
}
