/*
 * Part of a small working replacement for the Dropbox Sync SDK, which cannot be had: what a
 * folder listing tells of one entry.
 */
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo
{
	public final DbxPath path;
	public final boolean isFolder;
	public final long size;
	public final Date modifiedTime;

	DbxFileInfo(DbxPath path, boolean isFolder, long size, Date modifiedTime)
	{
		this.path = path;
		this.isFolder = isFolder;
		this.size = size;
		this.modifiedTime = modifiedTime;
	}
}
