/*
 * Called from TrackInfoTask.onPostExecute, so it always runs on the main thread.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * Told of a downloaded track's tags, or of null when they could not be read.
 */
interface TrackInfoListener {
   void onTrackInfo(TrackInfo info);
}
