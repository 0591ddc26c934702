/*
 * A track's fields never change after construction; when read from a playlist file, any of them
 * may be null.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * One track of a playlist: its file URL, its titles and its track type ("file" or "stream").
 */
final class AudioItem {
   static final String TYPE_STREAM = "stream";

   final String file;
   final String title;
   final String description;
   final String trackType;

   AudioItem(final String file, final String title, final String description, final String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
   }

   /**
    * Only the exact string "stream" counts; a null or other type such as "file" is handled as a
    * plain file.
    */
   boolean isStream() {
      return TYPE_STREAM.equals(this.trackType);
   }
}
