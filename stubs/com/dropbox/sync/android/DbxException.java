/*
 * Part of a small working replacement for the Dropbox Sync SDK, which cannot be had: its error,
 * with the missing-file case that the project tells apart.
 */
package com.dropbox.sync.android;

public class DbxException extends Exception
{
	public DbxException(String message)
	{
		super(message);
	}

	public static class NotFound extends DbxException
	{
		public NotFound(String message)
		{
			super(message);
		}
	}
}
