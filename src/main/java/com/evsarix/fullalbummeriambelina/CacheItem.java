/*
 * Its defaults (empty path, not cached, READY, priority 0) are what the map reports for any URL it
 * does not hold.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * One cached URL: the file it is downloaded to, whether that file holds it, its status and its
 * priority.
 */
public final class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}


	/**
	 * An empty string rather than null, so writeTo can save an item whose path was never set.
	 */
	String filePath = "";
	boolean cached;
	Status status = Status.READY;
	int priority;


	/**
	 * The item for a URL the map does not hold.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
