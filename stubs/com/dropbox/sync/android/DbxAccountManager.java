/*
 * Part of a small replacement for the Dropbox Sync SDK, which cannot be had. Linking is a sign-in
 * service, so this is a plain stand-in: startLink starts the stand-in's LinkScreen for the request
 * code, and the account is linked only when that screen runs. Each link makes a new account, so an
 * unlinked one keeps its file system and listeners to itself. The listeners hear each link and
 * unlink.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class DbxAccountManager
{
	public interface AccountListener
	{
		void onLinkedAccountChange(DbxAccountManager accountManager, DbxAccount account);
	}

	private static DbxAccountManager sInstance = null;

	private final Context mContext;
	private DbxAccount mAccount = null;
	private final List<AccountListener> mListeners = new ArrayList<AccountListener>();
	private boolean mLinked = false;

	private DbxAccountManager(Context appContext)
	{
		mContext = appContext;
	}

	/** One manager per app. */
	public static DbxAccountManager getInstance(Context appContext, String appKey, String appSecret)
	{
		// appKey and appSecret are ignored here, whereas the real manager uses them to identify
		// the app to Dropbox.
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
		activity.startActivityForResult(new Intent(activity, LinkScreen.class), requestCode);
	}

	/** What the link screen records when it runs. */
	void link()
	{
		mAccount = new DbxAccount(this);
		setLinked(true);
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
