/*
 * Built once per request by StreamInfoTask and passed unchanged to PlaylistCallback.onMetadata;
 * the fields are final, so it cannot change after the callback.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * What a stream says of itself: its icy-name and icy-genre headers and the StreamTitle of its
 * first metadata block. Each is null when the stream does not say it.
 */
final class StreamMetadata {
   final String name;
   final String genre;
   final String title;

   StreamMetadata(final String name, final String genre, final String title) {
      this.name = name;
      this.genre = genre;
      this.title = title;
   }
}
