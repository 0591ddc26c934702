/*
 * doInBackground deletes the paths on a background thread, and onPostExecute hands the result to
 * the callback on the main thread.
 */
package com.evsarix.fullalbummeriambelina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback whether all are gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onFinished(boolean success);
	}


	private final DeleteCallback callback;


	FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}


	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A failed delete counts only if the file still exists, so a path that is already gone
			// counts as deleted. Every path is tried even after one fails, and no paths at all
			// give true.
			if (!file.delete() && file.exists())
				success = false;
		}
		return success;
	}


	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onFinished(success);
	}
}
