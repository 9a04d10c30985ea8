/*
 * DropboxTest swaps this in as the linked account's file system. open still calls the superclass
 * and drops its file, then returns one bound to /dev/full.
 */
package com.dropbox.sync.android;

import java.io.File;

/**
 * The account's files on a disk with no room left: a file that is there opens, and writing it
 * fails.
 */
public class FullDisk extends DbxFileSystem
{
	public FullDisk(File root)
	{
		super(root);
	}

	@Override
	public DbxFile open(DbxPath path) throws DbxException
	{
		super.open(path);
		return new DbxFile(this, path, new File("/dev/full"));
	}
}
