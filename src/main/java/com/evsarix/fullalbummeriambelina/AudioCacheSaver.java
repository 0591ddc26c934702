/*
 * Writes the map that the service has registered under the requested name to the private file of
 * that name, on a worker thread. It runs as a foreground service with its own notification and
 * answers through CacheWorker's local broadcasts.
 */
package com.evsarix.fullalbummeriambelina;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that private file and answers SAVED, ERROR
 * or CANCELLED.
 */
public class AudioCacheSaver extends CacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		startInForeground(R.id.audio_cache_saver_notification);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Without a registered map there is nothing to save, so the request answers ERROR and no
		// file is written.
		if (cacheMap == null)
		{
			send(result("ERROR", intent));
			return;
		}
		// Checked once, before the write; once writing has begun, a stop no longer cancels it.
		if (stopped)
		{
			send(result("CANCELLED", intent));
			return;
		}
		try
		{
			// MODE_PRIVATE replaces the file's old contents.
			cacheMap.writeTo(openFileOutput(filename, MODE_PRIVATE));
			send(result("SAVED", intent));
		}
		catch (IOException e)
		{
			send(result("ERROR", intent));
		}
	}
}
