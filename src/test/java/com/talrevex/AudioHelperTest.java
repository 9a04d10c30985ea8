/*
 * Checks AudioHelper's music player and its low-latency figures. The private MusicPlayer field is
 * read by reflection. Activity pause and resume through the controller reach AudioHelper's onPause
 * and onResume via GameActivity.
 */
package com.talrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class AudioHelperTest extends GameTest
{
	/** The device's primary output, which the host does not report. */
	@Implements(AudioSystem.class)
	public static class LowLatencyOutput extends ShadowAudioSystem
	{
		@Implementation
		protected static int getPrimaryOutputSamplingRate() { return 48000; }

		@Implementation
		protected static int getPrimaryOutputFrameCount() { return 240; }
	}

	@Test
	public void musicPlaysLoopsPausesAndStops()
	{
		// Every source gets a 1000 ms duration and no preparation delay, so the shadow player can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioHelper audio = AudioHelper.getInstance();
		audio.MusicSetDataSource("music.wav", true);
		MediaPlayer player = ReflectionHelpers.getField(audio, "MusicPlayer");
		audio.MusicStart();
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		// An activity pause stops playback. The resume restarts it because the game had left the
		// music playing.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());

		// music paused by the game stays paused across the activity's pause and resume
		audio.MusicPause();
		controller.pause().resume();
		assertFalse(player.isPlaying());

		audio.MusicStart();
		// a new track releases the player it replaces
		audio.MusicSetDataSource("music.wav", false);
		// Setting a new source releases the old player, so the field is read again for the new
		// one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		player = ReflectionHelpers.getField(audio, "MusicPlayer");
		audio.MusicStart();
		audio.MusicStop();
		// MusicStop leaves the player in IDLE, so it needs a source set again before it can be
		// prepared.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

		audio.SetMaxVolume();
		AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), manager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aMissingAssetIsLogged()
	{
		AudioHelper.getInstance().MusicSetDataSource("missing.ogg", false);
		AudioHelper.getInstance().MusicStart();
		// The second entry under the AudioHelper tag holds the exception text. The missing asset
		// is logged, not thrown.
		assertTrue(ShadowLog.getLogsForTag("AudioHelper").get(1).msg.startsWith("ex: java.io.FileNotFoundException"));
	}

	@Test
	@Config(shadows = LowLatencyOutput.class)
	public void lowLatencyFiguresNeedTheFeature()
	{
		AudioHelper audio = AudioHelper.getInstance();
		// Even with the shadow's figures available, both calls give -1 until the low-latency
		// feature is declared.
		assertEquals(-1, audio.getLowLatencySampleRate());
		assertEquals(-1, audio.getLowLatencyFramesPerBuffer());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
		assertEquals(48000, audio.getLowLatencySampleRate());
		assertEquals(240, audio.getLowLatencyFramesPerBuffer());
	}
}
