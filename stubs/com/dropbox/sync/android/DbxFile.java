/*
 * Part of a small working replacement for the Dropbox Sync SDK, which cannot be had: an open file
 * of the account, read and written in place. Closing a written file tells the path listeners.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DbxFile
{
	private final DbxFileSystem mFileSystem;
	private final DbxPath mPath;
	private final File mFile;
	private boolean mWritten = false;

	DbxFile(DbxFileSystem fileSystem, DbxPath path, File file)
	{
		mFileSystem = fileSystem;
		mPath = path;
		mFile = file;
	}

	public DbxFileStatus getNewerStatus()
	{
		return new DbxFileStatus();
	}

	/** The local copy is the only one, so there is never a newer version to take. */
	public void update() {}

	public FileInputStream getReadStream() throws IOException
	{
		return new FileInputStream(mFile);
	}

	public FileOutputStream getWriteStream() throws IOException
	{
		mWritten = true;
		return new FileOutputStream(mFile);
	}

	public void close()
	{
		if (mWritten)
		{
			mWritten = false;
			mFileSystem.onChanged(mPath);
		}
	}
}
