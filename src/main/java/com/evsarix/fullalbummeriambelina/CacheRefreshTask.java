/*
 * Only the nested listener is used here; AudioCacheMap.setStatus calls it with the URL as target
 * after each real change.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * What keeps cache items up to date, and hears of their status changes.
 */
interface CacheRefreshTask
{
	interface StatusListener
	{
		void onStatusChanged(String target, CacheItem.Status status);
	}
}
