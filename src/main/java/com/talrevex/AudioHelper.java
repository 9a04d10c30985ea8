/*
 * Plays one background music track from the app's assets through a single MediaPlayer owned by a
 * lazily created shared instance, and reports the device's preferred low-latency output settings.
 * setContext must be called before MusicSetDataSource, SetMaxVolume or either low-latency getter,
 * because each of them dereferences the stored context. MusicSetDataSource replaces any earlier
 * player with a prepared one. MusicStart, MusicVolume, MusicPause and MusicStop then act on that
 * player, and do nothing while none exists. onPause and onResume share restartMusic, so that only
 * music which was actually playing gets resumed.
 */
package com.talrevex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public class AudioHelper
{
	private static final String TAG = "AudioHelper";
	private static final int MAX_SOUND_STREAMS = 10;
	private static String ResourceLocation = "com.nvidia.devtech.audio:raw/";
	private static AudioHelper instance = null;

	/**
	 * Stays null until MusicSetDataSource first creates a player, and is cleared again only by
	 * finalize.
	 */
	private MediaPlayer MusicPlayer = null;

	private Context context = null;

	void Initialise()
	{

	}

	@Override
	public void finalize()
	{
		if(MusicPlayer !=null)
		{
			MusicPlayer.release();
			MusicPlayer = null;
		}
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	private AudioHelper()
	{

	}

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static AudioHelper getInstance()
	{
		if (instance == null)
		{
			instance = new AudioHelper();
			instance.Initialise();
		}

		return instance;
	}

	/**
	 * The asset is opened before the old player is released, so a missing or unreadable file
	 * throws first and leaves the previous player untouched. Every exception is only logged, and
	 * callers get no error signal.
	 */
	public void MusicSetDataSource(String filename, boolean looped)
	{
		Log.i(TAG, "MusicSetDataSource:"+filename);
		try
		{
			AssetFileDescriptor afd = context.getAssets().openFd(filename);
			if(MusicPlayer !=null)
				MusicPlayer.release();
			MusicPlayer = new MediaPlayer();			
			MusicPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
									
			MusicPlayer.setLooping(looped);			
			// prepare() blocks the calling thread until the track is ready, so MusicStart can be
			// called right after this method returns.
			MusicPlayer.prepare();								
		}
		catch (Exception e)
		{
			Log.i(TAG, "ex: "+e);
		}
	}
		
	public void MusicStart()
	{
		if(MusicPlayer !=null)
			MusicPlayer.start();
	}

	public void MusicVolume(float VolumeL, float VolumeR)
	{
		if(MusicPlayer !=null)
			MusicPlayer.setVolume(VolumeL, VolumeR);
	}

	/**
	 * Raises the system music stream to its maximum with no flags, so no volume UI appears. This
	 * changes the device volume for every app, not just this player's gain.
	 */
	void SetMaxVolume()
	{
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
	}

	public void MusicStop()
	{
		if(MusicPlayer !=null)
		{
			if(MusicPlayer.isPlaying() == true)
			{
				MusicPlayer.stop();
				// reset drops the data source, so after MusicStop the track has to be loaded again
				// with MusicSetDataSource before MusicStart has anything to play.
				MusicPlayer.reset();				
			}
		}
	}

	public void MusicPause()
	{
		if(MusicPlayer !=null)
		{
			if(MusicPlayer.isPlaying() == true)
			{
				MusicPlayer.pause();				
			}
		}
	}

	/**
	 * Set only when onPause interrupts live playback, so a track the game had already paused or
	 * stopped is not restarted by onResume.
	 */
	private boolean restartMusic = false;
	public void onPause()
	{
		if(MusicPlayer !=null)
		{
			if(MusicPlayer.isPlaying() == true)
			{
				MusicPlayer.pause();
				restartMusic = true;
			}
		}
	}

	public void onResume()
	{
		if(MusicPlayer !=null && restartMusic)
		{
			MusicPlayer.start();
			restartMusic = false;
		}
	}

	/**
	 * Returns -1 when the API level is below 17, when the low-latency audio feature is absent, or
	 * when the property is null. Otherwise it returns the output sample rate parsed from the
	 * reported string.
	 */
	public int getLowLatencySampleRate()
	{
		int sampleRate = -1;
		PackageManager pm = context.getPackageManager();

		if (Build.VERSION.SDK_INT >= 17 && pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
		{
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if (null != sampleRateStr)
				sampleRate = Integer.parseInt(sampleRateStr);
		}

		return sampleRate;
	}

	/**
	 * Makes the same checks as getLowLatencySampleRate and returns the reported frames per buffer,
	 * or -1.
	 */
	public int getLowLatencyFramesPerBuffer()
	{
		int framesPerBuffer = -1;
		PackageManager pm = context.getPackageManager();

		if (Build.VERSION.SDK_INT >= 17 && pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
		{
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			String framesStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (null != framesStr)
				framesPerBuffer = Integer.parseInt(framesStr);
		}

		return framesPerBuffer;
	}
}
