/*
 * Part of a small working replacement for the Dropbox Sync SDK, which cannot be had. Its files are
 * local, so a file is always the latest, with nothing pending.
 */
package com.dropbox.sync.android;

public class DbxFileStatus
{
	public enum PendingOperation { NONE, DOWNLOAD }

	public final boolean isLatest = true;
	public final PendingOperation pending = PendingOperation.NONE;

	DbxFileStatus() {}
}
