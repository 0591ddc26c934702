/*
 * Keeps, for one named cache file at a time, a map of audio URLs and their cached state, and
 * drives separate worker services that download files, load and save cache files, and update other
 * cache files. Requests arrive as intents in onStartCommand or as direct calls through the binder,
 * and every worker answers with local broadcasts that the four inner receivers turn into map
 * updates and into this service's own broadcasts. The fields currentFileName, loaderFileName,
 * saverFileName and pendingFileName keep loads and saves in order, so that a load of a file being
 * saved waits until the save ends. Each download raises activeDownloads and puts the service in
 * the foreground, and finishPendingDownload lowers it, saving the map and leaving the foreground
 * once the count reaches zero. Maps are also kept by file name in a static registry, so they stay
 * reachable by name beyond one service instance.
 */
package com.evsarix.fullalbummeriambelina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRefreshTask
{
	/**
	 * Handles loader outcomes. A merge-and-delete LOADED folds another file's map into the current
	 * one. A plain LOADED is accepted only for currentFileName, and the other outcomes only for
	 * the name held in loaderFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.length() > 0)
				{
					// With this flag the loaded file is merged into the current map rather than
					// made current.
					boolean mergeAndDelete = intent.getBooleanExtra(INTENTPREFIX + "extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// mergeCache returns false for an empty name, the current file's own name,
						// or a name with no registered map, and then no change is recorded and
						// nothing is broadcast.
						if(mergeCache(filename))
						{
							// A newer lastChangeTime makes hasUnsavedChanges true, so the merged
							// entries are written by the next saveCurrentIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFileName))
					{
						// Succeeded
						loadCache(filename, true);
						if (filename.equals(pendingFileName))
						{
							// The load that was waiting for a save has now finished, so the queued
							// name is dropped.
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// This is cleared only after loadCache. When no map is registered,
						// loadCache calls loadFile with the same name, finds it still in
						// loaderFileName, and so starts no second loader.
						loaderFileName = "";
					}
				}
			}
			else if("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the load this service started is reported. A cancel for any other name is
				// ignored.
				if(filename != null && filename.equals(loaderFileName))
				{
					broadcastCancelled(filename);
					loaderFileName = "";
				}
			}
			else if("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(INTENTPREFIX + "extra.MERGE_AND_DELETE", false);
				// A merge-and-delete file that is missing is only recorded in preferences, which
				// isMarkedNotFound reads later. Clients get no error broadcast.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loaderFileName))
				{
					// Error
					broadcastError();
					loaderFileName = "";
				}
			}
			else if("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(INTENTPREFIX + "extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loaderFileName))
				{
					// Error
					broadcastError();
					loaderFileName = "";
				}
			}
		}


	}


	/**
	 * Handles saver outcomes for the file named in saverFileName. Success, cancel and error each
	 * clear that name and then start any load that loadFile queued during the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evsarix.fullalbummeriambelina.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the save this service started counts. On success lastSaveTime is recorded,
				// which makes hasUnsavedChanges false until the next change.
				if(filename != null && filename.equals(saverFileName))
				{
					// Succeeded
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					// This must be cleared before loadFile runs. Otherwise loadFile would see the
					// name still being saved and queue it in pendingFileName again instead of
					// starting the loader.
					saverFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						// The queue is cleared even when loadFile started nothing because the same
						// load was already running.
						pendingFileName = "";
					}
				}
			}
			else if("com.evsarix.fullalbummeriambelina.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(saverFileName))
				{
					broadcastCancelled(filename);
					saverFileName = "";
					// A cancelled save still releases the queued load, in the same way as a
					// successful one.
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.evsarix.fullalbummeriambelina.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(saverFileName))
				{
					// Error
					broadcastError();
					saverFileName = "";
					// A failed save also starts the queued load, so a load request is not lost
					// behind a save that failed.
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}


	}


	/**
	 * Handles results of AudioCacheUpdater jobs, keyed by URL. A SAVED result is announced as
	 * DOWNLOADED to clients. Only keys in pendingUrls end a counted download through
	 * finishPendingDownload.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evsarix.fullalbummeriambelina.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// An empty or missing key ignores the whole broadcast, including any autoplay
				// request.
				String key = intent.getStringExtra(INTENTPREFIX + "extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(INTENTPREFIX + "extra.PATH");
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					if(autoplay)
					{
						PendingIntent autoplayPendingIntent = intent.getParcelableExtra(INTENTPREFIX + "extra.AUTOPLAY_INTENT");
						if(autoplayPendingIntent != null)
						{
							try
							{
								// If the PendingIntent has been cancelled, the CanceledException
								// is swallowed and playback simply does not start.
								autoplayPendingIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {}
						}
					}
					// A key outside pendingUrls is still announced, but it does not touch
					// activeDownloads.
					if (isPending(key))
					{
						// Finished
						removePendingUrl(key);
						broadcastDownloaded(key, path);
						finishPendingDownload();
					}
					else
					{
						// A cache save that we didn't ask for
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.evsarix.fullalbummeriambelina.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(INTENTPREFIX + "extra.KEY");
				// Cancel and error for keys that were not pending are ignored entirely.
				if (key != null && key.length() > 0 && isPending(key))
				{
					// Finished
					removePendingUrl(key);
					finishPendingDownload();
				}
			}
			else if("com.evsarix.fullalbummeriambelina.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(INTENTPREFIX + "extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					// Finished
					removePendingUrl(key);
					finishPendingDownload();
				}
			}
		}


	}


	/**
	 * Handles FileDownloader broadcasts. A broadcast tagged with the current cache file is always
	 * handled. A broadcast tagged with another file is handled only for URLs that the current map
	 * already contains. A DOWNLOADED tagged with another file is also forwarded to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			// Example: a download starts while currentFileName is "a", and the service then
			// switches to "b". Broadcasts tagged "a" now give isCurrent false, so they touch the
			// map only if b's map holds the URL.
			boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
			if("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// The URL is recorded as pending even for downloads started elsewhere, so
						// their later outcome reaches finishPendingDownload.
						addPendingUrl(fromUri);
						broadcastDownloading(fromUri, path);
					}
				}
			}
			// This plain if starts a second chain. Because the action strings are distinct, at
			// most one branch across both chains runs.
			if("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						cacheMap.setCached(fromUri, true);
						// The cached flag is set before the status, so anything reacting to the
						// DOWNLOADED status already sees the entry as cached.
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent autoplayPendingIntent = intent.getParcelableExtra(INTENTPREFIX + "extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null)
							{
								try
								{
									autoplayPendingIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {}
							}
						}
						// A current-file download ends even when its URL is not in pendingUrls.
						// removePendingUrl then changes nothing, and the counter stops at zero.
						if (isCurrent || isPending(fromUri))
						{
							// Finished
							removePendingUrl(fromUri);
							broadcastDownloaded(fromUri, path);
							finishPendingDownload();
						}
						else
							// A download that we didn't ask for
							broadcastDownloaded(fromUri, path);
					}
					// This sits outside the contains check. For another cache file the result goes
					// to AudioCacheUpdater even when the current map lacks the URL, provided the
					// file name, URL and path extras are all non-empty.
					if (!isCurrent)
					{
						String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
						String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
						String filePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && filePath != null && filePath.length() > 0)
							notifyDownloaded(filename, url, filePath, intent);
					}
				}
			}
			else if("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						// Missing extras default to 0. The int casts keep only the low 32 bits, so
						// values are exact only below 2^31 bytes. For example, 1,000 of 4,000
						// bytes shows a quarter-full bar.
						long progressBytes = intent.getLongExtra(INTENTPREFIX + "extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(INTENTPREFIX + "extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						String filename;
						if (path != null)
							filename = fileNameOf(path);
						else
							filename = "";
						// The builder is shared, so this progress and text stay on it for later
						// builds until they are overwritten.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Under NOTIFICATIONID, so progress replaces the foreground notification
						// instead of adding a second one.
						notificationManager.notify(NOTIFICATIONID, notification);
					}
				}
			}
			else if("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						// A cancel only updates the status. Clients receive no cancel broadcast
						// from this branch.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrent || isPending(fromUri))
						{
							// Finished
							removePendingUrl(fromUri);
							finishPendingDownload();
						}
					}
				}
			}
			else if("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						// A non-empty message from the downloader is passed on; otherwise the
						// generic error is sent.
						String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// Custom error
							broadcastError(errorMessage);
						}
						else
							// Generic error
							broadcastError();
						// The error is broadcast before the download is ended, so clients hear of
						// the failure even when the URL was not pending.
						if (isCurrent || isPending(fromUri))
						{
							// Finished
							removePendingUrl(fromUri);
							finishPendingDownload();
						}
					}
				}
			}
		}


	}


	/**
	 * Registry of maps by cache file name, created on the first registerCacheMap. It is static, so
	 * getCacheMap can be called without a service instance, and it uses a concurrent map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;


	/**
	 * Takes the map registered under filename and attaches this service's callbacks. It calls
	 * merge on that map with the current map as argument, then makes it current and registers it
	 * under currentFileName. Finally it deletes the merged file and marks its name not found.
	 * Example: current "main", merged "old": the combined map is stored as "main", file "old" is
	 * deleted, and notfound_old is set.
	 */
	private boolean mergeCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(currentFileName))
			{
				AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);
				if(newCacheMap != null)
				{
					newCacheMap.callback = mapCallback;
					newCacheMap.statusListener = statusCallback;
					if (newCacheMap != this.cacheMap)
					{
						if (this.cacheMap != null)
						{
							// Merge
							newCacheMap.merge(this.cacheMap);
						}
					}
					this.cacheMap = newCacheMap;
					AudioCacheService.registerCacheMap(currentFileName, this.cacheMap);
					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File file = getFileStreamPath(filename);
					String path = file.getAbsolutePath();
					if(file.exists())
					{
						// The deletion result is ignored, so the name is marked not found whether
						// or not the file could be removed.
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							
							@Override
							public void onFinished(boolean success)
							{
								// Ignore
							}
							
						});
						deleter.execute(new String[] { path });
					}
					markNotFound(AudioCacheService.this, filename);
					// Only the old name's registry entry goes. The combined map stays registered
					// under currentFileName.
					clearCache(filename);
				}
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
		return true;
	}


	/**
	 * Asks AudioCacheUpdater to record a finished download in another cache file. The updater is
	 * started as a foreground service, and its outcome comes back to AudioCacheUpdaterReceiver.
	 */
	private void notifyDownloaded(String audioCacheFilename, String key,
			String path, Intent sourceIntent)
	{
		Context context = getApplicationContext();
		Intent intent = new Intent("com.evsarix.fullalbummeriambelina.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, context, AudioCacheUpdater.class);
		if(sourceIntent != null)
		{
			Bundle bundle = sourceIntent.getExtras();
			// The source extras are copied first, so the three putExtra calls below replace any
			// keys with the same names while autoplay data is carried along.
			intent.putExtras(bundle);
		}
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
		intent.putExtra(INTENTPREFIX + "extra.KEY", key);
		intent.putExtra(INTENTPREFIX + "extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}


	/**
	 * A null map removes the entry, and a null or empty name is ignored. A second registration
	 * under the same name replaces the first.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}


	/**
	 * The caller must pass a non-null name; an empty name gives false without reading preferences.
	 */
	static boolean isMarkedNotFound(Context context,
			String filename)
	{
		boolean result = false;
		if (filename.length() > 0)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.PREFSNAME, MODE_PRIVATE);
			if (sharedPreferences != null)
				result = sharedPreferences.getBoolean(AudioCacheService.PREF_NOTFOUND + filename, false);
		}
		return result;
	}


	/**
	 * The same id is used for startForeground and for progress updates, so only one download
	 * notification exists.
	 */
	public static final int NOTIFICATIONID = R.id.audio_download_notification;
	static final String NOTIF_CH_ID = "audio_cache";
	/**
	 * PACKAGEPREFIX starts this service's actions and outgoing broadcasts, while INTENTPREFIX
	 * starts the extras shared with the worker services.
	 */
	private static final String PACKAGEPREFIX = "com.evsarix.fullalbummeriambelina.AudioCache."; 
	private static final String INTENTPREFIX = "com.evsarix.fullalbummeriambelina.";
	public static final String ACTION_START = PACKAGEPREFIX+"action.START";
	public static final String ACTION_DOWNLOAD = PACKAGEPREFIX+"action.DOWNLOAD";
	public static final String ACTION_DELETE = PACKAGEPREFIX+"action.DELETE";
	public static final String ACTION_LOAD_CACHE = PACKAGEPREFIX+"action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = PACKAGEPREFIX+"action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = PACKAGEPREFIX+"action.SET_ITEM";
	public static final String EXTRA_FILENAME = INTENTPREFIX+"extra.FILENAME";
	public static final String EXTRA_FROM_URI = INTENTPREFIX+"extra.FROM_URI";
	public static final String EXTRA_TO_PATH = INTENTPREFIX+"extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = INTENTPREFIX+"extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = INTENTPREFIX+"extra.AUTOPLAY";
	public static final String EXTRA_FILE = INTENTPREFIX+"extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = INTENTPREFIX+"extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = INTENTPREFIX+"extra.STATUS";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = INTENTPREFIX+"extra.AUDIO_CACHE_FILENAME";
	public static final String PREFSNAME = "AudioCacheService";
	public static final String PREF_NOTFOUND = "notfound_";
	/**
	 * Name of the cache file whose map is held in cacheMap. It is empty until a load, and download
	 * tags its broadcasts with this name.
	 */
	String currentFileName = "";
	/**
	 * A load that is waiting until the saver finishes writing the same file. Empty means nothing
	 * is queued.
	 */
	private String pendingFileName = "";
	/**
	 * These names are null until onCreate sets them to "" and hold the file a loader or saver is
	 * busy with. They block duplicate starts and filter the workers' broadcasts.
	 */
	private String loaderFileName;
	private String saverFileName;
	/**
	 * Change and save times in milliseconds, compared by hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * URLs whose outcome is still awaited. The set is null rather than empty once its last URL is
	 * removed.
	 */
	private Set<String> pendingUrls;
	/**
	 * Number of downloads started by download and not yet ended. It holds the service in the
	 * foreground while above zero.
	 */
	private int activeDownloads;
	/**
	 * An optional second listener, called after each status broadcast when it is non-null.
	 */
	private CacheRefreshTask.StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	LocalBroadcastManager localBroadcastManager;


	/**
	 * Example: a change at 1000 ms and a save at 900 ms give true. A SAVED broadcast at 1200 ms
	 * then makes it false.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > this.lastSaveTime;
	}


	/**
	 * The builder is created once and reused. setOnlyAlertOnce keeps repeated progress updates
	 * from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIF_CH_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		return notificationBuilder;
	}


	/**
	 * Called when the last download ends and in onDestroy, so changes made during downloads reach
	 * disk.
	 */
	private void saveCurrentIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}


	/**
	 * Nothing is started for an empty name, a null map, or a file that is already being saved. The
	 * map is registered under the name before the saver starts, so it is in the registry by that
	 * name.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length()>0
				&& cacheMap != null && !(filename.equals(saverFileName)))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(filename, cacheMap);
			saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			saverFileName = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}


	/**
	 * Returns null for a null or empty name, before any registration, or for an unknown name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		return (filename != null && filename.length() > 0
				&& cacheMaps != null
				? cacheMaps.get(filename) : null);
	}


	/**
	 * apply writes the flag in the background. A null or empty name is ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.PREFSNAME, MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean(AudioCacheService.PREF_NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Setting the set to null when it becomes empty lets isPending and addPendingUrl treat null as
	 * empty.
	 */
	private void removePendingUrl(String url)
	{
		if (pendingUrls != null)
		{
			pendingUrls.remove(url);
			if (pendingUrls.isEmpty())
				pendingUrls = null;
		}
	}


	/**
	 * Example: two downloads raise the counter to 2. The first end lowers it to 1 and the service
	 * stays in the foreground. The second lowers it to 0, saves if anything changed, and removes
	 * the notification. Extra calls keep the counter at 0.
	 */
	private void finishPendingDownload()
	{
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}


	/**
	 * Unlike broadcastDeleteFailed, no EXTRA_ERROR_MESSAGE is set here.
	 */
	final void broadcastError(final String errorMessage)
	{
		// The message travels in the file extra
		Intent result = new Intent();
		result.setAction(PACKAGEPREFIX + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
		localBroadcastManager.sendBroadcast(result);
	}


	/**
	 * The generic error carries an empty file extra and no message.
	 */
	final void broadcastError()
	{
		Intent result = new Intent();
		result.setAction(PACKAGEPREFIX + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(result);
	}


	/**
	 * Saves the current map under the given name, which need not be currentFileName.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}


	/**
	 * Example: "/music/song.mp3" gives "song.mp3". A backslash is searched only when no slash
	 * exists, so "C:\a\b.mp3" gives "b.mp3". A path with neither separator is returned whole, and
	 * null gives "".
	 */
	private static String fileNameOf(String path)
	{
		String result;
		if (path != null)
		{
			int separatorPos = path.lastIndexOf('/');
			if (separatorPos < 0)
				separatorPos = path.lastIndexOf('\\');
			if (separatorPos >= 0)
				result = path.substring(separatorPos + 1);
			else
				result = path;
		}
		else
			result = "";
		return result;
	}


	/**
	 * The set is created when the first URL is added after being empty.
	 */
	private void addPendingUrl(String url)
	{
		if (pendingUrls == null)
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		pendingUrls.add(url);
	}


	/**
	 * When no map is registered, a new empty one is registered and the file is loaded in the
	 * background; the merge flag then has no effect. Otherwise the registered map is adopted, with
	 * the previous map merged into it on request. In both cases the name becomes current.
	 */
	final void loadCache(String filename, boolean merge)
	{
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap == null)
		{
			this.cacheMap = new AudioCacheMap(mapCallback);
			this.cacheMap.statusListener = statusCallback;
			AudioCacheService.registerCacheMap(filename, this.cacheMap);
			loadFile(filename);
		}
		else
		{
			cacheMap.callback = mapCallback;
			cacheMap.statusListener = statusCallback;
			// The reference check keeps a map from being merged into itself.
			if (merge && this.cacheMap != null && cacheMap != this.cacheMap)
			{
				cacheMap.merge(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		currentFileName = filename;
	}


	/**
	 * Example: while "a" is being saved, loadFile("a") only queues it. The saver's SAVED broadcast
	 * clears saverFileName and calls loadFile("a") again, which now starts the loader. A second
	 * call while "a" is already loading does nothing.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// A load of the file the saver is writing waits in pendingFileName until the saver ends.
			if (filename.equals(saverFileName))
				pendingFileName = filename;
			else if (!(filename.equals(loaderFileName)))
			{
				// The loader is started with startService, not as a foreground service.
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				loaderFileName = filename;
				startService(loaderIntent);
				if (filename.equals(pendingFileName))
					pendingFileName = "";
			}
		}
	}


	final void broadcastSaved(String filename)
	{
		// Saved
		Intent result = new Intent();
		result.setAction(PACKAGEPREFIX + "broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result);
	}


	final void broadcastCancelled(String filename)
	{
		// Cancelled
		Intent result = new Intent();
		result.setAction(PACKAGEPREFIX + "broadcast.CANCELLED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result);
	}


	final void broadcastLoaded(String filename)
	{
		// Loaded
		Intent result = new Intent();
		result.setAction(PACKAGEPREFIX + "broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result);
	}


	/**
	 * Does nothing when no map is held, as after onDestroy.
	 */
	public final void setPriority(String url, int priority)
	{
		if (cacheMap != null)
		{
			cacheMap.setPriority(url, priority);
		}
	}


	public final void setStatus(String url, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(url, status);
		}
	}


	/**
	 * Returns true right away for a URL already pending, without counting it again. The counter
	 * and the foreground state are raised only for a download handed to FileDownloader, which
	 * lowers them again through its later finished, cancelled or error broadcast.
	 */
	public final boolean download(String url, boolean overwrite,
			final boolean autoplay, final PendingIntent autoplayPendingIntent)
	{
		if (isPending(url))
		{
			return true;
		}
		if (cacheMap != null && url != null && url.length() > 0)
		{
			// With overwrite false, an entry marked cached whose file still exists ends here with
			// READY and ALREADY_IN_CACHE. If the file is gone, a new download follows.
			if (!overwrite && cacheMap.isCached(url))
			{
				// Already in cache
				String path = cacheMap.getFilePath(url);
				if (new File(path).exists())
				{
					cacheMap.setStatus(url, CacheItem.Status.READY);
					Intent result = new Intent();
					result.setAction(PACKAGEPREFIX + "broadcast.ALREADY_IN_CACHE");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
					result.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
					localBroadcastManager.sendBroadcast(result);
					return true;
				}
			}
			// With no connectivity, nothing is changed and false is returned.
			if(ConnectivityChecker.isAvailable())
			{
				final Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The count rises before startForeground and is lowered by finishPendingDownload
				// when the downloader reports back.
				++activeDownloads;
				startForeground(NOTIFICATIONID, notification);
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);
				String folderPath = cacheMap.getFolderPath();
				File folder = new File(folderPath);
				// The result of mkdirs is ignored; it returns false when the folder already
				// exists.
				folder.mkdirs();
				// The path is created from the URL and stored in the map before the downloader is
				// told where to write.
				String filePath = cacheMap.createFilePath(url);
				cacheMap.setFilePath(url, filePath);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra(
						AudioCacheService.EXTRA_FROM_URI, url);
				String targetPath = cacheMap.getFilePath(url);
				downloaderIntent.putExtra(
						AudioCacheService.EXTRA_TO_PATH, targetPath);
				downloaderIntent.putExtra(
						INTENTPREFIX + "extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra(
						AudioCacheService.EXTRA_AUTOPLAY, autoplay);
				downloaderIntent.putExtra(
						AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				downloaderIntent.putExtra(
						INTENTPREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayPendingIntent != null)
				{
					downloaderIntent.putExtra(
							INTENTPREFIX + "extra.AUTOPLAY_INTENT", autoplayPendingIntent);
				}
				// The overwrite argument only decides whether the cache check above is skipped.
				// The downloader is given false here.
				downloaderIntent.putExtra(
						AudioCacheService.EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableTypes =
						new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra(
						INTENTPREFIX + "extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableTypes);
				startService(downloaderIntent);
				// The URL is marked pending only after the downloader has been started.
				addPendingUrl(url);
				return true;
			}
		}
		return false;
	}


	public final boolean startDownload(String url)
	{
		return download(url, false, false, null);
	}


	/**
	 * Returns false when there is no map, the URL is empty, there is no connectivity, or the URL
	 * is not cached. Returns true in three cases: a deletion has started and reports later, the
	 * file was already gone and the entry has been reset, or the stored path is empty and nothing
	 * changed.
	 */
	public final boolean delete(final String url)
	{
		if(cacheMap != null && url != null && url.length()>0
				&& ConnectivityChecker.isAvailable() && cacheMap.isCached(url))
		{
			final String path = cacheMap.getFilePath(url);
			if(path != null && path.length()>0)
			{
				File file = new File(path);
				if(file.exists())
				{
					// This runs when FileDeleter ends. Success resets the entry and broadcasts
					// DELETED, and failure broadcasts an ERROR with a formatted message.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						
						@Override
						public void onFinished(boolean success)
						{
							if(success)
							{
								cacheMap.setCached(url, false);
								cacheMap.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, path);
							}
							else
								broadcastDeleteFailed(url,
										getString(R.string.unable_to_delete_file,
										path));
						}
						
					});
					deleter.execute(new String[] { path });
					return true;
				}
				// A file that is already missing is treated as deleted, but no DELETED broadcast
				// is sent.
				cacheMap.setCached(url, false);
				cacheMap.setStatus(url, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}


	final void broadcastDeleted(String url, String path)
	{
		Intent result = new Intent();
		result.setAction(PACKAGEPREFIX + "broadcast.DELETED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
		result.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(result);
	}


	/**
	 * The URL goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE, on the same action as
	 * broadcastError.
	 */
	final void broadcastDeleteFailed(final String url, final String errorMessage)
	{
		Intent errorResult = new Intent();
		errorResult.setAction(PACKAGEPREFIX + "broadcast.ERROR");
		errorResult.addCategory(Intent.CATEGORY_DEFAULT);
		errorResult.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		errorResult.putExtra(AudioCacheService.EXTRA_FILE, url);
		localBroadcastManager.sendBroadcast(errorResult);
	}


	final void broadcastDownloaded(String url, String path)
	{
		// Downloaded
		Intent downloaderFinished = new Intent();
		downloaderFinished.setAction(PACKAGEPREFIX + "broadcast.DOWNLOADED");
		downloaderFinished.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderFinished.putExtra(
				AudioCacheService.EXTRA_FROM_URI, url);
		downloaderFinished.putExtra(
				AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(downloaderFinished);
	}


	/**
	 * Null-safe; false while no URL is pending.
	 */
	final boolean isPending(String url)
	{
		return pendingUrls != null && url != null
				&& pendingUrls.contains(url);
	}


	final void broadcastDownloading(String url, String path)
	{
		Intent downloaderStarted = new Intent();
		downloaderStarted.setAction(PACKAGEPREFIX + "broadcast.DOWNLOADING");
		downloaderStarted.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderStarted.putExtra(
				AudioCacheService.EXTRA_FROM_URI, url);
		downloaderStarted.putExtra(
				AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(downloaderStarted);
	}


	/**
	 * CacheItem.empty() stands in for the missing map after onDestroy.
	 */
	public final CacheItem getItem(String url)
	{
		if (cacheMap != null)
			return cacheMap.getItem(url);
		else
			return CacheItem.empty();
	}


	public final boolean contains(String url)
	{
		if (cacheMap != null)
			return cacheMap.contains(url);
		else
			return false;
	}


	public final boolean isCached(String url)
	{
		if (cacheMap != null)
			return cacheMap.isCached(url);
		else
			return false;
	}


	public final String getFilePath(String url)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(url);
		}
		else
			return "";
	}


	public final void setCached(String url, boolean cached)
	{
		if (cacheMap != null)
			cacheMap.setCached(url, cached);
	}


	/**
	 * Turns the map's deletion reports into DELETED or ERROR broadcasts, depending on isExisting.
	 */
	private final AudioCacheMap.Callback mapCallback =
		new AudioCacheMap.Callback() {

		@Override
		public void onFileDeleted(String url, String path, boolean isExisting)
		{
			if(isExisting)
			{
				broadcastDeleted(url, path);
			}
			else
				broadcastDeleteFailed(url,
						getString(R.string.unable_to_delete_file,
						path));
		}

	};


	/**
	 * Created with the instance. onCreate replaces it if it is null or EMPTY, and onDestroy
	 * detaches its callbacks and sets it to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);


	/**
	 * Only the registry entry is removed; a map held elsewhere is not changed.
	 */
	private void clearCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			cacheMaps.remove(filename);
	}


	/**
	 * Every status change counts as an unsaved change and is broadcast as STATUS_CHANGE, carrying
	 * the status name and the target.
	 */
	private final CacheRefreshTask.StatusListener statusCallback = new CacheRefreshTask.StatusListener()
	{
	
		@Override
		public void onStatusChanged(String target, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent result = new Intent();
			result.setAction(PACKAGEPREFIX + "broadcast.STATUS_CHANGE");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			result.putExtra(AudioCacheService.EXTRA_FILE, target);
			localBroadcastManager.sendBroadcast(result);
			if (statusListener != null)
				statusListener.onStatusChanged(target, status);
		}

	};


	@Override
	public IBinder onBind(Intent intent)
	{
		// A new ServiceBinder holding this service is returned for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8.0 on. This one has low importance, is hidden
		// on the lock screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel audioManagerChannel = new NotificationChannel(NOTIF_CH_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			audioManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioManagerChannel.setShowBadge(false);
			audioManagerChannel.enableLights(false);
			audioManagerChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioManagerChannel);
		}
		// Leaves this instance holding its own new map if the field has been cleared.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapCallback);
		cacheMap.statusListener = statusCallback;
		// Each receiver is registered once, with a filter for its worker's actions in the default
		// category. The loader and saver names start as "" when their receivers are registered.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(
						downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evsarix.fullalbummeriambelina.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evsarix.fullalbummeriambelina.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evsarix.fullalbummeriambelina.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						saverReceiver, filter);
				// Starting empty marks the saver as idle, so no load is queued behind it.
				saverFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evsarix.fullalbummeriambelina.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						loaderReceiver, filter);
				loaderFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evsarix.fullalbummeriambelina.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evsarix.fullalbummeriambelina.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evsarix.fullalbummeriambelina.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(
						updaterReceiver, filter);
		}
	}


	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so worker broadcasts no longer reach this
		// instance.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// A save started here sends its SAVED broadcast after the saver receiver is gone, so this
		// instance never hears of it.
		saveCurrentIfChanged();
		if (cacheMap != null)
		{
			// The map can stay in the static registry, so it is detached from this service's
			// callbacks before the reference is dropped.
			cacheMap.statusListener = null;
			cacheMap.callback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects a non-null intent with an action; unknown actions do nothing.
		String action = intent.getAction();
		// START only brings the service up, and onCreate does the setup.
		if (action.equals(ACTION_START))
		{
			
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// An empty or missing name falls back to the current file.
			if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
				filename = currentFileName;
			boolean onlyIfItChanged = intent.getBooleanExtra(INTENTPREFIX + "extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, a save runs only when hasUnsavedChanges is true.
			if (!onlyIfItChanged || hasUnsavedChanges())
				saveCache(filename);
			
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
				filename = currentFileName;
			// Made current, so that the loader's LOADED for it is accepted.
			currentFileName = filename;
			loadFile(filename);
			
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			PendingIntent autoplayPendingIntent = intent.getParcelableExtra(INTENTPREFIX + "extra.AUTOPLAY_INTENT");
			// The result is not reported back to the sender; its outcome comes only through
			// broadcasts.
			download(url, overwrite, autoplay, autoplayPendingIntent);
			
		}
		else if (action.equals(ACTION_DELETE))
		{
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			delete(url);
			
		}
		// After being killed, the service is not recreated until a new start request arrives.
		return Service.START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}


}
