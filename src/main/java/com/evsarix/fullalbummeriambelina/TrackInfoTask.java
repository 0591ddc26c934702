/*
 * Opens the file in doInBackground and builds a TrackInfo from its artist, album and year tags. It
 * hands that, or null when the retriever throws, to the listener from onPostExecute.
 */
package com.evsarix.fullalbummeriambelina;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of the file at the given path off the main thread.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
   private final TrackInfoListener listener;

   TrackInfoTask(final TrackInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(final String... paths) {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // Only the first path is read. With no path at all, paths[0] throws inside the try and
         // the result is null.
         retriever.setDataSource(paths[0]);
         return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            // Runs after either return, so the retriever is released whether or not the tags were
            // read.
            retriever.release();
         } catch (IOException e) {
            // Nothing is left to free.
         }
      }
   }

   @Override
   protected void onPostExecute(final TrackInfo info) {
      this.listener.onTrackInfo(info);
   }
}
