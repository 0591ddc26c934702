/*
 * Both notifications overwrite the one field, so the holder keeps whichever playlist came last,
 * loaded or expanded.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * Told of each playlist the manager loads or expands, and keeps the last one. Playback is not
 * part of this code.
 */
final class AudioService {
   /**
    * Volatile so a playlist set on one thread is seen by others.
    */
   private static volatile Playlist sPlaylist;

   private AudioService() {
   }

   static void onPlaylistLoaded(final Playlist playlist) {
      AudioService.sPlaylist = playlist;
   }

   static void onPlaylistExpanded(final Playlist playlist) {
      AudioService.sPlaylist = playlist;
   }
}
