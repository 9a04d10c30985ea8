/*
 * Part of the sign-in stand-in of a small replacement for the Dropbox Sync SDK: the account's
 * display name is the local user's name.
 */
package com.dropbox.sync.android;

public class DbxAccountInfo
{
	public final String displayName;

	DbxAccountInfo(String displayName)
	{
		this.displayName = displayName;
	}
}
