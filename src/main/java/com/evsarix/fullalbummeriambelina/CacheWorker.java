/*
 * Base class of the loader, saver, updater and downloader. Each one handles a request at a time on
 * the IntentService thread and answers through result and send. onDestroy sets stopped, which the
 * subclasses check between steps, so a job running when the service is destroyed ends with
 * CANCELLED instead of its normal answer.
 */
package com.evsarix.fullalbummeriambelina;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache. It answers with local broadcasts under
 * com.evsarix.fullalbummeriambelina.&lt;name&gt;.broadcast., each holding the request's extras.
 * Once stopped, its current job ends as CANCELLED.
 */
abstract class CacheWorker extends IntentService
{
	static final String INTENTPREFIX = "com.evsarix.fullalbummeriambelina.";
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	volatile boolean stopped;
	private final String broadcastPrefix;


	CacheWorker(String name)
	{
		super(name);
		// For "AudioCacheSaver" the prefix is
		// "com.evsarix.fullalbummeriambelina.AudioCacheSaver.broadcast.", and its SAVED answer
		// adds "SAVED" to it.
		broadcastPrefix = INTENTPREFIX + name + ".broadcast.";
	}


	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}


	/**
	 * For the workers started with startForegroundService.
	 */
	final void startInForeground(int notificationId)
	{
		// A service started with startForegroundService must call startForeground soon after
		// starting, which is why the saver and updater call this from onCreate.
		Notification notification = new NotificationCompat.Builder(this, AudioCacheService.NOTIF_CH_ID)
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
		startForeground(notificationId, notification);
	}


	final Intent result(String name, Intent request)
	{
		Intent result = new Intent(broadcastPrefix + name);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied in so a receiver can tell which request an answer
		// belongs to, for example by its file name or key.
		if (request.getExtras() != null)
			result.putExtras(request.getExtras());
		return result;
	}


	final void send(Intent result)
	{
		// Local broadcasts reach only receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
