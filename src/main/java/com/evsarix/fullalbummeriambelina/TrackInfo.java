/*
 * Built by TrackInfoTask from three MediaMetadataRetriever tags and handed to a TrackInfoListener;
 * its fields never change after construction.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * The tags of a downloaded track. A tag the file lacks is null.
 */
final class TrackInfo {
   final String artist;
   final String album;
   final String year;

   TrackInfo(final String artist, final String album, final String year) {
      this.artist = artist;
      this.album = album;
      this.year = year;
   }
}
