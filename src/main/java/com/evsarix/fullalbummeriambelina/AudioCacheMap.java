/*
 * Keeps one CacheItem per URL behind the map's own lock, and saves and restores them in a binary
 * file that starts with MAGIC and the item count. Readers get an empty item for an unknown URL,
 * while setters create and store the item first. setStatus and merge call their listener and
 * callback outside the lock, so no other thread waits on the map while listener code runs.
 */
package com.evsarix.fullalbummeriambelina;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items by URL. Its methods are synchronized, since the loader, saver and updater
 * threads read and write maps that the service changes on the main thread.
 */
public class AudioCacheMap
{
	public interface Callback
	{
		void onFileDeleted(String url, String path, boolean isExisting);
	}


	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int MAGIC = 0x41434d31;
	private static final String FOLDER = "Android/data/com.evsarix.fullalbummeriambelina/files/audio";


	/**
	 * These are volatile because setStatus and merge read them outside the lock, possibly on a
	 * thread other than the one that set them.
	 */
	volatile Callback callback;
	volatile CacheRefreshTask.StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();


	public AudioCacheMap(Callback callback)
	{
		this.callback = callback;
	}


	public synchronized boolean contains(String url)
	{
		return items.containsKey(url);
	}


	/**
	 * For an unknown URL this returns a new empty item that is not stored, so isCached gives false
	 * and getFilePath gives "" and nothing is added to the map.
	 */
	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}


	public synchronized boolean isCached(String url)
	{
		return getItem(url).cached;
	}


	public synchronized String getFilePath(String url)
	{
		return getItem(url).filePath;
	}


	/**
	 * itemOf stores a new item for an unknown URL, so any setter adds that URL to the map.
	 */
	public synchronized void setFilePath(String url, String path)
	{
		itemOf(url).filePath = path;
	}


	public synchronized void setCached(String url, boolean cached)
	{
		itemOf(url).cached = cached;
	}


	public synchronized void setPriority(String url, int priority)
	{
		itemOf(url).priority = priority;
	}


	/**
	 * statusListener hears of the change, outside the lock, when the status is a new one.
	 */
	public void setStatus(String url, CacheItem.Status status)
	{
		synchronized (this)
		{
			CacheItem item = itemOf(url);
			// An unchanged status returns early, so listeners hear of each change only once.
			if (item.status == status)
				return;
			item.status = status;
		}
		CacheRefreshTask.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(url, status);
	}


	public String getFolderPath()
	{
		// The path under external storage is computed on each call; nothing here creates the
		// folder.
		return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath();
	}


	/**
	 * The file in the folder that is named after the URL.
	 */
	public String createFilePath(String url)
	{
		return new File(getFolderPath(), url.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
	}


	/**
	 * Takes the other map's items for URLs this one lacks, or does not hold cached. When both
	 * hold a URL cached in two files, the other's file is deleted and this one's kept.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		// The other map's entries are copied under its lock and the loop works from the copy, so
		// the two maps' locks are never held at once.
		synchronized (other)
		{
			others = new HashMap<String, CacheItem>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : others.entrySet())
		{
			String url = entry.getKey();
			CacheItem theirs = entry.getValue();
			String droppedPath = null;
			synchronized (this)
			{
				CacheItem mine = items.get(url);
				// Examples: if mine is uncached and theirs is cached, theirs is taken; if both are
				// cached, at "/a" and "/b", "/b" is deleted; if the paths are equal, or theirs is
				// uncached, nothing happens. A taken CacheItem object is stored as it is, so both
				// maps then share it.
				if (mine == null || (!mine.cached && theirs.cached))
					items.put(url, theirs);
				else if (theirs.cached && !mine.filePath.equals(theirs.filePath))
					droppedPath = theirs.filePath;
			}
			Callback listener = callback;
			if (droppedPath != null && listener != null)
				listener.onFileDeleted(url, droppedPath, new File(droppedPath).delete());
		}
	}


	/**
	 * Adds the items written by writeTo, and closes the stream.
	 */
	public synchronized void readFrom(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		try
		{
			// A wrong first int rejects the file before any item is read.
			if (in.readInt() != MAGIC)
				throw new IOException("Not an audio cache file");
			// Items are added to those already held, one at a time, so a read that fails midway
			// keeps what was read before the failure; a count of zero or less reads no items.
			for (int count = in.readInt(); count > 0; count--)
			{
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.filePath = in.readUTF();
				item.cached = in.readBoolean();
				// valueOf throws IllegalArgumentException for a name Status does not hold.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.priority = in.readInt();
				items.put(url, item);
			}
		}
		finally
		{
			in.close();
		}
	}


	/**
	 * Writes the items and closes the stream.
	 */
	public synchronized void writeTo(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		try
		{
			out.writeInt(MAGIC);
			// The fields go out in the order readFrom expects: URL, path, cached, status name,
			// priority.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				// writeUTF cannot write null, so every stored filePath must be non-null when the
				// map is saved.
				out.writeUTF(item.filePath);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.priority);
			}
		}
		finally
		{
			out.close();
		}
	}


	/**
	 * Callers hold the lock; the first use of a URL stores a new default item for it.
	 */
	private CacheItem itemOf(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}
}
