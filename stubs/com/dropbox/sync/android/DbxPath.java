/*
 * Part of a small working replacement for the Dropbox Sync SDK, which cannot be had: an absolute
 * path in the account, such as /Apps/Game/a.sav.
 */
package com.dropbox.sync.android;

public class DbxPath
{
	private final String mPath;

	public DbxPath(String path)
	{
		// Accepts any string, unlike the SDK, which throws InvalidPathException on an invalid
		// path.
		mPath = path.startsWith("/") ? path : "/" + path;
	}

	public DbxPath(DbxPath parent, String name)
	{
		this(parent.mPath + "/" + name);
	}

	public String getName()
	{
		return mPath.substring(mPath.lastIndexOf('/') + 1);
	}

	String getParentString()
	{
		return mPath.substring(0, mPath.lastIndexOf('/'));
	}

	@Override
	public String toString()
	{
		return mPath;
	}
}
