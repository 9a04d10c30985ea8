/*
 * Part of a small replacement for the Dropbox Sync SDK, which cannot be had. Sign-in is a plain
 * stand-in: the account is linked while its manager says so. Its files live under the app's files
 * folder.
 */
package com.dropbox.sync.android;

public class DbxAccount
{
	private final DbxAccountManager mManager;
	private DbxFileSystem mFileSystem = null;

	DbxAccount(DbxAccountManager manager)
	{
		mManager = manager;
	}

	public boolean isLinked()
	{
		return mManager.hasLinkedAccount();
	}

	public DbxAccountInfo getAccountInfo()
	{
		return new DbxAccountInfo(System.getProperty("user.name"));
	}

	synchronized DbxFileSystem getFileSystem()
	{
		if (mFileSystem == null)
			mFileSystem = new DbxFileSystem(mManager.getContext().getFilesDir());
		return mFileSystem;
	}
}
