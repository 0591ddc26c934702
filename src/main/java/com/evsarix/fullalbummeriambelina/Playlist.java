/*
 * An immutable playlist value with two builders. PlaylistLoader reads and writes the playlist file
 * format and is turned into a Playlist by the first constructor; PlaylistExpander collects items
 * from parallel arrays and builds one. Both builders have a volatile state that another thread can
 * set to CANCELLED, which stops their item loop at the next item.
 */
package com.evsarix.fullalbummeriambelina;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its description and its tracks. It is read by a PlaylistLoader and made from
 * resource arrays by a PlaylistExpander.
 */
final class Playlist {
   final String id;
   final String title;
   final String author;
   final String album;
   final String genre;
   final String artwork;
   final List<AudioItem> items;

   /**
    * The context is not used. The loader's fields are taken as they stand, so a loader that failed
    * or was cancelled still yields a playlist of whatever it had read.
    */
   Playlist(final PlaylistLoader loader, final Context context) {
      this(loader.id, loader.title, loader.author, loader.album, loader.genre, loader.artwork, loader.items);
   }

   private Playlist(final String id, final String title, final String author, final String album,
                    final String genre, final String artwork, final List<AudioItem> items) {
      this.id = id;
      this.title = title;
      this.author = author;
      this.album = album;
      this.genre = genre;
      this.artwork = artwork;
      // The items are copied and then wrapped, so a builder that adds items after build does not
      // change this playlist, and users of it cannot change the list.
      this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
   }

   /**
    * Reads a playlist from, and writes one to, a file that starts with MAGIC and the save time.
    */
   static final class PlaylistLoader {
      enum LoadState {
         PENDING, RUNNING, FINISHED, FAILED, CANCELLED
      }

      private static final int MAGIC = 0x504c5331;

      /**
       * Volatile so a CANCELLED set from another thread is seen by the loading loop.
       */
      volatile LoadState state = LoadState.PENDING;
      /**
       * The last save time in milliseconds since the epoch; load sets it from the file and write
       * sets it to the current time.
       */
      long timestamp;
      private String id;
      private String title;
      private String author;
      private String album;
      private String genre;
      private String artwork;
      private final List<AudioItem> items = new ArrayList<AudioItem>();

      PlaylistLoader() {
      }

      /**
       * Takes a playlist's fields so write can save them.
       */
      PlaylistLoader(final Playlist playlist) {
         this.id = playlist.id;
         this.title = playlist.title;
         this.author = playlist.author;
         this.album = playlist.album;
         this.genre = playlist.genre;
         this.artwork = playlist.artwork;
         this.items.addAll(playlist.items);
      }

      /**
       * Throws FileNotFoundException for a missing file. A file without MAGIC ends FAILED.
       */
      void load(final Context context, final String filename) throws IOException {
         // The file is opened after RUNNING is set, and a missing file throws
         // FileNotFoundException out of load.
         this.state = LoadState.RUNNING;
         final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
         try {
            // The return skips the FINISHED step below, while the finally still closes the file.
            if (in.readInt() != MAGIC) {
               this.state = LoadState.FAILED;
               return;
            }
            // The fields are read in exactly the order write stores them.
            this.timestamp = in.readLong();
            this.id = readString(in);
            this.title = readString(in);
            this.author = readString(in);
            this.album = readString(in);
            this.genre = readString(in);
            this.artwork = readString(in);
            // Cleared first, so loading twice with the same loader does not append to the earlier
            // items.
            this.items.clear();
            for (int count = in.readInt(); count > 0; count--) {
               // Checked before each item, so a cancel returns with the items read so far and the
               // state still CANCELLED.
               if (this.isCancelled()) {
                  return;
               }
               // Java evaluates arguments left to right, so the four strings are read as file,
               // title, description and track type, the order write uses.
               this.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
            }
         } finally {
            in.close();
         }
         // A read error such as an EOFException on a short file throws out before this step.
         if (!this.isCancelled()) {
            this.state = LoadState.FINISHED;
         }
      }

      /**
       * Stamps the playlist with the time of the save.
       */
      void write(final DataOutputStream out) throws IOException {
         // The stamp is set before anything is written, so it changes even if the write then
         // fails.
         this.timestamp = System.currentTimeMillis();
         out.writeInt(MAGIC);
         out.writeLong(this.timestamp);
         writeString(out, this.id);
         writeString(out, this.title);
         writeString(out, this.author);
         writeString(out, this.album);
         writeString(out, this.genre);
         writeString(out, this.artwork);
         // The count goes first; load reads exactly that many items.
         out.writeInt(this.items.size());
         for (final AudioItem item : this.items) {
            writeString(out, item.file);
            writeString(out, item.title);
            writeString(out, item.description);
            writeString(out, item.trackType);
         }
      }

      boolean isCancelled() {
         return this.state == LoadState.CANCELLED;
      }

      /**
       * Each string is a presence flag followed, when true, by the UTF text, so null comes back as
       * null. A null takes one byte, while "ab" takes 1 + 2 + 2 = 5 bytes: flag, length, text.
       */
      private static String readString(final DataInputStream in) throws IOException {
         return in.readBoolean() ? in.readUTF() : null;
      }

      private static void writeString(final DataOutputStream out, final String value) throws IOException {
         out.writeBoolean(value != null);
         if (value != null) {
            out.writeUTF(value);
         }
      }
   }

   /**
    * Makes a playlist with one item from each index of the four arrays.
    */
   static final class PlaylistExpander {
      enum ExpanderState {
         PENDING, RUNNING, FINISHED, CANCELLED
      }

      /**
       * Volatile so cancel from another thread is seen by the expand loop.
       */
      volatile ExpanderState state = ExpanderState.PENDING;
      final String id;
      final String title;
      String author;
      String album;
      String genre;
      String artwork;
      private final List<AudioItem> items = new ArrayList<AudioItem>();

      PlaylistExpander(final String id, final String title) {
         this.id = id;
         this.title = title;
      }

      /**
       * Every array is indexed by files' index, so titles, descriptions and trackTypes must each
       * be at least as long as files. Items are appended to any already held, so expanding twice
       * repeats them.
       */
      PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                              final String[] trackTypes) {
         this.state = ExpanderState.RUNNING;
         for (int i = 0; i < files.length; i++) {
            if (this.isCancelled()) {
               return this;
            }
            this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
         }
         // A cancelled run returns earlier and never reaches FINISHED.
         this.state = ExpanderState.FINISHED;
         return this;
      }

      /**
       * If build is called before expand, the playlist has no items.
       */
      Playlist build() {
         return new Playlist(this.id, this.title, this.author, this.album, this.genre, this.artwork, this.items);
      }

      void cancel() {
         this.state = ExpanderState.CANCELLED;
      }

      boolean isCancelled() {
         return this.state == ExpanderState.CANCELLED;
      }
   }
}
