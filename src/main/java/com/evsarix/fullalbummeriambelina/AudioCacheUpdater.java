/*
 * Handles one finished download per request on its worker thread. It prefers the map registered
 * with the service, so the running app sees the change at once; otherwise it reads the file into a
 * temporary map. Either way the key is marked cached at PATH with status DOWNLOADED, and the whole
 * map is written back to the file.
 */
package com.evsarix.fullalbummeriambelina;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file named in
 * EXTRA_AUDIO_CACHE_FILENAME: in the map registered under that name, or else in the file's own
 * map. Then it writes the file and answers SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends CacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		startInForeground(R.id.audio_cache_updater_notification);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(INTENTPREFIX + "extra.KEY");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		try
		{
			if (cacheMap == null)
			{
				cacheMap = new AudioCacheMap(null);
				try
				{
					// A missing file leaves the map empty, so the first update starts a file that
					// holds only this key.
					cacheMap.readFrom(openFileInput(filename));
				}
				catch (FileNotFoundException e)
				{
					// A new cache file
				}
			}
			// Checked after loading and before any change, so a cancelled update leaves both the
			// map and the file as they were.
			if (stopped)
			{
				send(result("CANCELLED", intent));
				return;
			}
			cacheMap.setFilePath(key, intent.getStringExtra(INTENTPREFIX + "extra.PATH"));
			cacheMap.setCached(key, true);
			// This may call the map's statusListener on this worker thread.
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.writeTo(openFileOutput(filename, MODE_PRIVATE));
			send(result("SAVED", intent));
		}
		catch (IOException | IllegalArgumentException e)
		{
			send(result("ERROR", intent));
		}
	}
}
