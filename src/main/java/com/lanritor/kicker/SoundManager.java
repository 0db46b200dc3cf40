/*
 * Loads asset sounds into a SoundPool under caller-chosen indexes and plays them. playSound only
 * queues a command; a worker thread started by the constructor takes commands in order, stops the
 * last stream of that index and plays it again. playLoopedSound plays directly on the caller's
 * thread and repeats until stopped. SBDraw.context must be set before construction.
 */
package com.lanritor.kicker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.lanritor.SBGL.SBDraw;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SoundManager
{

	class PlayCommand
	{
		PlayCommand(int index)
		{
			this.index = index;
		}

		int index;
	}

	private BlockingQueue<PlayCommand> playQueue = new LinkedBlockingQueue<>();

	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager  mAudioManager;

	/**
	 * Last stream per index, -1 when never played; indexes must be 0 to 255.
	 */
	int[] streamID = new int[256];

	static final boolean bWorkerThread = true;

	public SoundManager()
	{
		// At most four streams play at once.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) SBDraw.context.getSystemService(Context.AUDIO_SERVICE);

		for (int i = 0; i < streamID.length; i++)
			streamID[i] = -1;

		// play queued sounds on a worker thread
		if (SoundManager.bWorkerThread)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						for (; ; )
						{
							// take blocks until a command arrives; the loop ends only if the
							// thread is interrupted.
							PlayCommand c = playQueue.take();
							// A sound that was never loaded is skipped.
							Integer soundId = mSoundPoolMap.get(c.index);
							if (soundId == null) continue;

							// cancel any (maybe overlapping) sounds in flight
							mSoundPool.stop(streamID[c.index]);
							streamID[c.index] = mSoundPool.play(soundId, 1, 1, 1, 0, 1f);
						}
					}
					catch (InterruptedException e)
					{
						Log.d("zz.sound", "UISound play thread broken");
					}
				}
			}).start();
		}
	}

	public void addSound(int index, String path)
	{
		AssetManager assets = SBDraw.context.getAssets();
		try
		{
			AssetFileDescriptor fd = assets.openFd(path);

			// priority 1
			int soundId = mSoundPool.load(fd, 1);
			// The pool keeps its own copy of the descriptor.
			fd.close();
			// Loading is asynchronous, so an index can be mapped before its sample is ready to
			// play.
			mSoundPoolMap.put(index, soundId);

			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
				{
				}
			});
		}
		catch (Exception e)
		{
			Log.e("zz.sound", "addSound exception", e);
		}
	}

	public void playSound(int index)
	{
		// Mute is checked when a sound is queued, not when the worker plays it.
		if (KickerUI.bIsMuted) return;

		playQueue.add(new PlayCommand(index));
	}

	public void stopSound(int index)
	{
		if(streamID[index] == -1)
			return;

		mSoundPool.stop(streamID[index]);
	}

	public void playLoopedSound(int index)
	{
		Integer soundId = mSoundPoolMap.get(index);
		if (soundId == null) return;
		mSoundPool.stop(streamID[index]);
		Log.e("zz.sound", "playLoopedSound " +  index);
		// A loop count of -1 repeats until stopSound stops this stream.
		streamID[index] = mSoundPool.play(soundId, 1, 1, 1, -1, 1f);
	}
}
