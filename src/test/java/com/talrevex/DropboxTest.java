/*
 * Runs DropboxInterface against the sync API's test classes and checks the values that
 * Natives.await returns for each callback. Cases and codes seen here: linkAccount gives 105 before
 * initParams and 2 once the link screen has started. A link gives 1, or 105 when cancelled. An
 * upload gives 1 on success, 105 when not linked, 107 for an empty or 20000-byte array, and 103
 * when busy, offline or the write fails. isFileExists gives 1 or 3.
 */
package com.talrevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.FullDisk;
import com.dropbox.sync.android.LinkScreen;
import com.sun.net.httpserver.HttpServer;
import com.utils.DropboxFileItem;
import com.utils.DropboxInterface;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class DropboxTest extends GameTest
{
	private DropboxInterface dropbox;

	@Before
	public void takeDropbox()
	{
		dropbox = DropboxInterface.getInstance();
	}

	/**
	 * Starts the link screen over the game, which the user either goes through or cancels, and
	 * hands its result back as the game comes to the front again.
	 */
	private int link(int result)
	{
		dropbox.initParams("key", "secret", "Game");
		assertEquals(2, dropbox.linkAccount());
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The same order a device uses: the link screen covers the game, so the game pauses and
		// stops. The result is delivered after restart and before resume.
		controller.pause().stop();
		if (result == Activity.RESULT_OK)
			result = shadowOf(Robolectric.buildActivity(LinkScreen.class, started).setup().get()).getResultCode();
		controller.restart();
		shadowOf(activity).receiveResult(started, result, null);
		controller.resume();
		return (Integer) Natives.await("onLinkedTODBX")[0];
	}

	private int upload(String name, byte[] data)
	{
		dropbox.uploadFile(name, data);
		return (Integer) Natives.await("onUploadFileCallback")[0];
	}

	@Test
	public void anAccountLinksAndLogsOut()
	{
		assertEquals(105, dropbox.linkAccount());
		assertEquals(1, link(Activity.RESULT_OK));
		assertTrue(dropbox.hasLinkedAcc());
		assertEquals(System.getProperty("user.name").toUpperCase(), dropbox.getAccountName());

		dropbox.logout();
		Natives.await("onLogoutFromDBX");
		assertFalse(dropbox.hasLinkedAcc());
		assertNull(dropbox.getAccountName());

		// linked again, a change is heard once from the upload and once from the folder
		assertEquals(1, link(Activity.RESULT_OK));
		// The clear means that only callbacks from the upload onwards are counted.
		Natives.clear();
		assertEquals(1, upload("a.sav", new byte[] {1}));
		assertEquals(2, Natives.all("onFilesUpdated").size());
	}

	@Test
	public void aCancelledLinkFailsAndLeavesTheAccountUnlinked()
	{
		assertEquals(105, link(Activity.RESULT_CANCELED));
		assertFalse(dropbox.hasLinkedAcc());
	}

	@Test
	public void uploadedSavesAreListedAndFound()
	{
		link(Activity.RESULT_OK);
		assertEquals(1, upload("save1.sav", new byte[] {1}));
		Natives.await("onFilesUpdated");
		assertEquals(1, upload("save2.sav", new byte[] {2, 2}));
		assertEquals(1, upload("save3.sav", new byte[] {3}));
		assertEquals(1, upload("other.sav", new byte[] {4}));

		// The prefix save leaves out other.sav. For the arguments 1 and 2, the callback gives one
		// item, save2.sav, and 1 as its second value.
		dropbox.listFiles("save", 1, 2);
		Object[] listed = Natives.await("onListFilesCallback");
		assertEquals(1, listed[1]);
		DropboxFileItem[] items = (DropboxFileItem[]) listed[0];
		assertEquals(1, items.length);
		assertEquals("save2.sav", items[0].mName);
		assertArrayEquals(new byte[] {2, 2}, items[0].mData);
		assertTrue(items[0].mModifiedTime > 0);

		dropbox.isFileExists("save1.sav");
		assertEquals(1, Natives.await("onExistFileCallback")[0]);
		dropbox.isFileExists("save9.sav");
		// A name that was never uploaded gives 3 rather than 1.
		assertEquals(3, Natives.await("onExistFileCallback")[0]);
	}

	@Test
	public void uploadsFailAsCoded()
	{
		dropbox.initParams("key", "secret", "Game");
		assertEquals(105, upload("a.sav", new byte[] {1}));
		link(Activity.RESULT_OK);
		assertEquals(107, upload("a.sav", new byte[0]));
		assertEquals(107, upload("a.sav", new byte[20000]));

		// Setting the flag makes it look as if another upload is already running. The call gives
		// 103 and leaves the flag set, so the flag is cleared by hand before the offline case.
		ReflectionHelpers.setStaticField(DropboxInterface.class, "sUploadFileStarted", true);
		assertEquals(103, upload("a.sav", new byte[] {1}));
		assertTrue(ReflectionHelpers.<Boolean>getStaticField(DropboxInterface.class, "sUploadFileStarted"));
		ReflectionHelpers.setStaticField(DropboxInterface.class, "sUploadFileStarted", false);

		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(103, upload("a.sav", new byte[] {1}));
	}

	@Test
	public void aFailedWriteIsReportedOnlyAsAFailure()
	{
		link(Activity.RESULT_OK);
		assertEquals(1, upload("a.sav", new byte[] {1}));
		// The swap happens after a good upload, so the account stays linked and only the write
		// fails.
		ReflectionHelpers.setField(DbxAccountManager.getInstance(activity.getApplicationContext(), "key", "secret")
				.getLinkedAccount(), "mFileSystem", new FullDisk(activity.getFilesDir()));
		assertEquals(103, upload("a.sav", new byte[] {2}));
		// the worker is given time to send anything more
		LockSupport.parkNanos(300_000_000L);
		idle();
		// After the single 103, no further upload callback arrives.
		assertEquals(Arrays.asList(), Natives.all("onUploadFileCallback"));
	}

	@Test
	public void aSharedLinkDownloadsTheFile() throws Exception
	{
		link(Activity.RESULT_OK);
		upload("share.sav", new byte[] {5, 6, 7});
		String url = dropbox.shareFile("share.sav");
		// The shared link carries no ?dl= query.
		assertFalse(url.contains("?dl="));
		dropbox.download(url);
		assertArrayEquals(new byte[] {5, 6, 7}, ((DropboxFileItem) Natives.await("onFileDownloadFinished")[0]).mData);

		try (ServerSocket server = dropsPartway())
		{
			dropbox.download("http://localhost:" + server.getLocalPort() + "/share.sav");
			// A body cut short after 3 bytes gives an item with empty data, not the partial bytes.
			assertEquals(0, ((DropboxFileItem) Natives.await("onFileDownloadFinished")[0]).mData.length);
		}
	}

	@Test
	public void aShortLinkGivesItsRedirectLocation() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/s", exchange -> {
			exchange.getResponseHeaders().add("Location", "http://localhost/full.sav");
			// A length of -1 tells HttpServer to send no body, only the redirect headers.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		try
		{
			dropbox.getDPURL("http://localhost:" + server.getAddress().getPort() + "/s");
			assertEquals("http://localhost/full.sav", Natives.await("onRedirectLinkCallback")[0]);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aTaskPastItsTimeOutIsReportedFailed() throws Exception
	{
		// a server that never answers
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		dropbox.getDPURL("http://localhost:" + silent.getLocalPort() + "/s");
		// Moving the clock forward 91 seconds puts the task past its time-out. updateTasks then
		// reports it with an empty link.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
		dropbox.updateTasks();
		assertEquals("", Natives.await("onRedirectLinkCallback")[0]);
		silent.close();
		// Closing the socket ends the stalled request, which reports an empty link a second time.
		assertEquals("", Natives.await("onRedirectLinkCallback")[0]);
	}
}
