/*
 * Part of a small working replacement for the Dropbox Sync SDK, which cannot be had: the account's
 * files, kept under a local folder, where a DbxPath /Apps/Game/a.sav is that relative path. Writes
 * are made in place, so there is nothing left to sync, and a share link is a file: URL.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DbxFileSystem
{
	public interface PathListener
	{
		enum Mode { PATH_OR_CHILD }

		void onPathChange(DbxFileSystem fs, DbxPath registeredPath, Mode registeredMode);
	}

	private final File mRoot;
	private final List<Map.Entry<PathListener, String>> mPathListeners = new ArrayList<Map.Entry<PathListener, String>>();

	DbxFileSystem(File root)
	{
		mRoot = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException
	{
		if (account == null)
			throw new DbxException("no linked account");
		return account.getFileSystem();
	}

	private File toFile(DbxPath path)
	{
		return new File(mRoot, path.toString().substring(1));
	}

	/** The folder's entries, by name. */
	public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException
	{
		File[] files = toFile(path).listFiles();
		if (files == null)
			throw new DbxException.NotFound(path.toString());
		Arrays.sort(files);
		List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
		for (File file : files)
			infos.add(new DbxFileInfo(new DbxPath(path, file.getName()), file.isDirectory(), file.length(),
					new Date(file.lastModified())));
		return infos;
	}

	public DbxFile open(DbxPath path) throws DbxException
	{
		if (!toFile(path).isFile())
			throw new DbxException.NotFound(path.toString());
		return new DbxFile(this, path, toFile(path));
	}

	public DbxFile create(DbxPath path) throws DbxException
	{
		File file = toFile(path);
		try
		{
			file.getParentFile().mkdirs();
			if (!file.createNewFile())
				throw new DbxException(path + " exists");
		}
		catch (IOException e)
		{
			throw new DbxException(e.toString());
		}
		return new DbxFile(this, path, file);
	}

	public boolean exists(DbxPath path)
	{
		return toFile(path).exists();
	}

	public URL fetchShareLink(DbxPath path, boolean shorten) throws DbxException
	{
		if (!exists(path))
			throw new DbxException.NotFound(path.toString());
		try
		{
			return new URL(toFile(path).toURI() + "?dl=0");
		}
		catch (MalformedURLException e)
		{
			throw new DbxException(e.toString());
		}
	}

	/** Every write is already in place. */
	public void syncNowAndWait() {}

	public synchronized void addPathListener(PathListener listener, DbxPath path, PathListener.Mode mode)
	{
		mPathListeners.add(new AbstractMap.SimpleEntry<PathListener, String>(listener, path.toString()));
	}

	public synchronized void removePathListener(PathListener listener, DbxPath path, PathListener.Mode mode)
	{
		mPathListeners.remove(new AbstractMap.SimpleEntry<PathListener, String>(listener, path.toString()));
	}

	/** Tells the listeners of the path itself or of its folder. */
	synchronized void onChanged(DbxPath path)
	{
		for (Map.Entry<PathListener, String> entry : mPathListeners)
		{
			String registered = entry.getValue();
			if (registered.equals(path.toString()) || registered.equals(path.getParentString()))
				entry.getKey().onPathChange(this, new DbxPath(registered), PathListener.Mode.PATH_OR_CHILD);
		}
	}
}
