/*
 * download opens the connection, checks the status and the type, streams the body to the file in
 * 64 KiB reads and returns the final answer. onHandleIntent turns an IOException into ERROR,
 * deletes the file unless the answer is DOWNLOADED, and sends that one final answer. DOWNLOADING
 * and PROGRESS are sent from inside download.
 */
package com.evsarix.fullalbummeriambelina;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP with the given Accept header into TO_PATH. It answers DOWNLOADING,
 * PROGRESS (bytes so far and total, at most twice a second), then DOWNLOADED, or ERROR for a
 * failed fetch or a type in UNACCEPTABLE_MIME_TYPES, or CANCELLED. A file left unfinished is
 * deleted.
 */
public class FileDownloader extends CacheWorker
{
	public FileDownloader()
	{
		super("FileDownloader");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		// The target path is read before the download, so the file is known and can be deleted
		// even after an exception.
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		Intent outcome;
		try
		{
			outcome = download(intent, file);
		}
		catch (IOException e)
		{
			outcome = result("ERROR", intent);
		}
		// Any answer but DOWNLOADED deletes the target, including an ERROR given before anything
		// was written, when the delete just finds no file.
		if (!outcome.getAction().endsWith(".DOWNLOADED"))
			file.delete();
		send(outcome);
	}


	private Intent download(Intent intent, File file) throws IOException
	{
		// A malformed FROM_URI throws MalformedURLException, which is an IOException, so it also
		// ends as ERROR.
		HttpURLConnection connection = (HttpURLConnection) new URL(
				intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
		try
		{
			String accept = intent.getStringExtra(INTENTPREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request; only 200 is accepted, so both 206 and 404 give
			// ERROR.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return result("ERROR", intent);
			String contentType = connection.getContentType();
			// Only the media type is compared, in lower case: "Text/HTML; charset=utf-8" becomes
			// "text/html", and a missing header gives "".
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(INTENTPREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptableTypes != null && unacceptableTypes.contains(mimeType))
			{
				Intent error = result("ERROR", intent);
				error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unacceptable_type, mimeType));
				return error;
			}
			send(result("DOWNLOADING", intent));
			// getContentLength gives -1 when the length is unknown, and that -1 is what goes out
			// as TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 ensures the first chunk always sends PROGRESS.
			long lastProgressTime = 0;
			byte[] buffer = new byte[65536];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				for (int count; (count = in.read(buffer)) >= 0; )
				{
					// Checked once per read, so a stop waits at most one read; the returned
					// CANCELLED still passes through the finally that closes both streams.
					if (stopped)
						return result("CANCELLED", intent);
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					// For reads at t, t+200 and t+600 ms, PROGRESS goes out at t and at t+600
					// only.
					if (now - lastProgressTime >= 500)
					{
						lastProgressTime = now;
						Intent progress = result("PROGRESS", intent);
						progress.putExtra(INTENTPREFIX + "extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra(INTENTPREFIX + "extra.TOTAL_BYTES", totalBytes);
						send(progress);
					}
				}
			}
			finally
			{
				// Both streams are closed on every path out of the loop: finished, cancelled or
				// failed.
				out.close();
				in.close();
			}
			return result("DOWNLOADED", intent);
		}
		finally
		{
			connection.disconnect();
		}
	}
}
