/*
 * Handles each load request on the IntentService worker thread. It reads a fresh map from the
 * app's private file and registers the map only after a complete read that was not cancelled, so a
 * half-read map never replaces the registered one.
 */
package com.evsarix.fullalbummeriambelina;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in EXTRA_FILENAME into a map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends CacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent gets no answer at all.
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		try
		{
			cacheMap.readFrom(openFileInput(filename));
			// Checked only after the read, which is not interrupted, so a stop during the read
			// throws the map away.
			if (stopped)
			{
				send(result("CANCELLED", intent));
				return;
			}
			AudioCacheService.registerCacheMap(filename, cacheMap);
			send(result("LOADED", intent));
		}
		catch (FileNotFoundException e)
		{
			send(result("FILE_NOT_FOUND", intent));
		}
		catch (IOException | IllegalArgumentException e)
		{
			send(result("ERROR", intent));
		}
	}
}
