/*
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * reporting each outcome by local broadcast. Each stage writes a LoadStatus name to private shared
 * preferences, which other components poll through readStatus and the isLoading, isExpanding and
 * isSaving checks. LOAD reads a file and publishes a fresh result as the static current playlist;
 * EXPAND builds a new playlist from four string-array resources plus that playlist's metadata and
 * may save it; SAVE writes the current playlist to a file. CANCEL acts in onStartCommand, so it
 * reaches work already running.
 */
package com.evsarix.fullalbummeriambelina;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496085_PlaylistManager extends IntentService {
   /**
    * Process-wide playlist shared by all instances: it is set through setCurrentPlaylist, which
    * LOAD and EXPAND call on success, and read by EXPAND and SAVE.
    */
   private static Playlist sCurrentPlaylist;
   /**
    * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
    * onDestroy read and cancel them on the main thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the last status passed to setStatus; broadcasts take their STATUS extra
    * from here.
    */
   private volatile LoadStatus status;
   /**
    * Written only by a CANCEL in onStartCommand; LOAD and EXPAND check it to report
    * CANCELLED_LOADING or CANCELLED_EXPANDING.
    */
   private volatile boolean cancelled;

   public Audio496085_PlaylistManager() {
      super("Audio496085_PlaylistManager");
      this.playlistLoader = null;
      this.playlistExpander = null;
      this.status = LoadStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD intent whose max age is 0, which loadPlaylist takes as no age limit.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent(
         "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.action.LOAD",
         null, context, Audio496085_PlaylistManager.class);
      intent.putExtra(
         "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME",
         filename);
      intent.putExtra(
         "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.MAX_AGE_MILLISECS",
         0L);
      return intent;
   }

   /**
    * Returns a playlist only when the loader finished without cancellation or a FAILED state and
    * the age check passes. The clock is read before load, so age is measured from the start of
    * loading. The null paths set STALE, NOT_FOUND or ERROR_LOADING, except a cancelled or FAILED
    * load that throws nothing, which leaves the LOADING status set by the caller.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.PlaylistLoader();

      if (this.playlistLoader != null) {
         try {
            final long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);

            boolean finishedLoading = !this.playlistLoader.isCancelled();

            if (finishedLoading && this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
               // Example: now 100000000 and timestamp 10000000 give age 90000000, above the
               // one-day default of 86400000, so the result is STALE; with a max age of 0 the test
               // below rejects nothing.
               final long age = now - this.playlistLoader.timestamp;

               // A positive max age rejects playlists that are too old or dated in the future.
               if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                  this.setStatus(LoadStatus.STALE);
                  return null;
               }
               // FRESH is recorded and AudioService told before returning; publishing the playlist
               // as current is left to onHandleIntent.
               playlist = new Playlist(
                  this.playlistLoader, this);
               this.setStatus(LoadStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         }
         catch (FileNotFoundException fe) {
            this.setStatus(LoadStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the name last committed by setStatus in any instance, or UNKNOWN when nothing is
    * stored; LoadStatus.valueOf throws IllegalArgumentException if the stored text is not a
    * constant name.
    */
   static LoadStatus readStatus(final ContextWrapper cw) {
      LoadStatus status;

      final SharedPreferences pref = cw.getSharedPreferences(
         "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager",
         MODE_PRIVATE);

      if (pref != null && pref.contains(
         "STATUS")) {
         status = LoadStatus.valueOf(pref.getString("STATUS", LoadStatus.UNKNOWN.name()));
      }
      else {
         status = LoadStatus.UNKNOWN;
      }
      return status;
   }

   /**
    * Common prefix of every action and broadcast name here; the extra keys use a shorter prefix
    * without Audio496085.
    */
   public static String getActionPrefix() {
      return "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.";
   }

   static void setCurrentPlaylist(final Playlist playlist) {
      Audio496085_PlaylistManager.sCurrentPlaylist = playlist;
   }

   /**
    * Writes the playlist to a private file through a new PlaylistLoader. A null playlist or a null
    * or empty filename skips to ERROR_SAVING and an ERROR broadcast, as does an IOException after
    * its stack trace is printed. Success sets SAVED and sends PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {

      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(LoadStatus.SAVING);
         // Replacing the field makes this loader the one onDestroy sees, and onDestroy leaves it
         // untouched while status is SAVING.
         this.playlistLoader = new Playlist.PlaylistLoader(
            playlist);

         if (this.playlistLoader == null) {
            return;
         }
         try {
            final Playlist.PlaylistLoader loader = this.playlistLoader;
            loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;

            DataOutputStream dataOutputStream = null;
            try {
               // openFileOutput with MODE_PRIVATE creates or overwrites the file in app-private
               // storage.
               dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));

               loader.write(dataOutputStream);
               loader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
            }
            catch (IOException e) {
               // Only a failure while opening or writing marks the loader FAILED; a flush or close
               // failure in the finally block still reaches the outer catch with the state already
               // FINISHED.
               loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
               throw e;
            }
            finally {
               if (dataOutputStream != null) {
                  // The nested finally closes the stream even if flush throws.
                  try {
                     dataOutputStream.flush();
                  }
                  finally {
                     dataOutputStream.close();
                  }
               }
            }
            this.setStatus(LoadStatus.SAVED);
            final Intent successIntent = new Intent();
            successIntent
               .setAction("com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            successIntent
               .addCategory(
            Intent.CATEGORY_DEFAULT);
            successIntent
               .putExtra(
               "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME",
            filename);
            broadcastManager.sendBroadcast(successIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      this.setStatus(LoadStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so once this returns, readStatus from any component sees the new
    * value.
    */
   private void setStatus(final LoadStatus status) {
      this.status = status;
      final SharedPreferences pref = getSharedPreferences(
         "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager",
         MODE_PRIVATE);
      if (pref != null) {
         final SharedPreferences.Editor edit = pref.edit();
         if (edit != null) {
            edit.putString("STATUS",
               status.name());
            edit.commit();
         }
      }
   }

   /**
    * Sends ERROR with the current status name, so callers set the status first; filename and
    * playlist id are attached only when non-null, and receivers must treat both as optional.
    */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent intent = new Intent();
      intent
         .setAction("com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.broadcast.ERROR");
      intent
         .addCategory(Intent.CATEGORY_DEFAULT);
      intent
         .putExtra(
         "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.STATUS",
         this.status.name());
      if (filename != null) {
         intent.putExtra(
            "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME",
            filename);
      }

      if (playlistId != null) {
         intent.putExtra(
            "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.PLAYLIST_ID",
            playlistId);
      }
      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return Audio496085_PlaylistManager.sCurrentPlaylist;
   }

   static boolean isExpanding(final ContextWrapper cw) {
      final LoadStatus status = readStatus(cw);

      return status == LoadStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as both loading and saving, since an EXPAND run can go on to call
    * savePlaylist.
    */
   static boolean isLoading(final ContextWrapper cw) {
      final LoadStatus status = readStatus(cw);
      return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
   }

   static boolean isSaving(final ContextWrapper cw) {
      final LoadStatus status = readStatus(cw);
      return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before any intent is handled, so broadcastManager is ready for every
      // onHandleIntent call.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is marked CANCELLED unless a save is under way; a pending or
      // running expander is cancelled through its own method.
      if (this.status != LoadStatus.SAVING && this.playlistLoader != null && ((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.playlistExpander != null
          && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      // Intents arrive here one at a time on the worker thread; a null intent does nothing.
      if (intent == null) {
         return;
      }

      final String action = intent.getAction();

      if ("com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.action.LOAD".equals(action)) {
         // LOADING is stored before the filename is checked, so pollers see it even for a request
         // rejected just below.
         this.setStatus(LoadStatus.LOADING);
         final String filename = intent.getStringExtra(
            "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME");

         // Without this extra the max age defaults to one day; createLoadIntent passes 0 to turn
         // the check off.
         final long maxAgeMillisecs = intent.getLongExtra(
            "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

         if (filename == null || "".equals(filename)) {
            this.setStatus(LoadStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }
         final Playlist playlist = this.loadPlaylist(filename,
            maxAgeMillisecs);

         // Cancellation is checked after loading and overrides whatever status loadPlaylist set;
         // it goes out as an ERROR broadcast with CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
         if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
             || (playlistExpander != null && playlistExpander.isCancelled())) {
            this.setStatus(LoadStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if (playlist != null) {
            final Intent successIntent = new Intent();
            successIntent
               .setAction(
               "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            successIntent
               .addCategory(
               Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast, so receivers calling
            // getCurrentPlaylist already see it.
            Audio496085_PlaylistManager.setCurrentPlaylist(playlist);
            successIntent.putExtra("com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME",
               filename);
            successIntent.putExtra("com.evsarix.fullalbummeriambelina.PlaylistManager.extra.PLAYLIST_ID",
               playlist.id);
            broadcastManager.sendBroadcast(successIntent);
            return;
         }
         // PLAYLIST_NOT_LOADED carries the status loadPlaylist left: STALE, NOT_FOUND,
         // ERROR_LOADING, or still LOADING when the loader ended FAILED without throwing.
         final Intent failureIntent = new Intent();
         failureIntent
            .setAction(
            "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         failureIntent
            .addCategory(
            Intent.CATEGORY_DEFAULT);
         failureIntent.putExtra("com.evsarix.fullalbummeriambelina.PlaylistManager.extra.STATUS",
            this.status.name());
         failureIntent.putExtra("com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME",
            filename);
         broadcastManager.sendBroadcast(failureIntent);
         return;
      }
      else if ("com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.action.EXPAND"
         .equals(action)) {
         this.setStatus(LoadStatus.EXPANDING);
         // EXPAND works from the current playlist, so something such as a successful LOAD must
         // have set it; otherwise ERROR_EXPANDING is broadcast with no ids.
         final Playlist basePlaylist = Audio496085_PlaylistManager.getCurrentPlaylist();
         if (basePlaylist == null) {
            this.setStatus(LoadStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         // Kept for the error broadcasts below, which name the base playlist.
         final String playlistId = basePlaylist.id;

         // The four resource ids default to 0 when missing; getStringArray throws
         // Resources.NotFoundException for an id with no resource, so callers must supply all
         // four.
         final int filesResID = intent.getIntExtra(
            "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILES_RES_ID",
            0);

         final int titlesResID = intent
            .getIntExtra(
               "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.TITLES_RES_ID",
            0);
         final int descriptionsResID = intent
            .getIntExtra(
               "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);
         final int trackTypesResID = intent
            .getIntExtra(
               "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            0);
         final String filename = intent.getStringExtra(
            "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME");
         // Saving needs the flag and a non-empty filename; a null filename passes this test
         // because "".equals(null) is false, and savePlaylist then ends in ERROR_SAVING.
         final boolean saveAfterExpanding = !"".equals(filename)
            && intent
            .getBooleanExtra(
               "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false);
         Playlist expandedPlaylist = null;

         // A cancel that arrived before expansion stops here, naming the base playlist.
         if (cancelled) {
            this.setStatus(LoadStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, basePlaylist.id);
            return;
         }
         else if (basePlaylist != null) {

            final Resources rsrc = this.getResources();

            if (rsrc != null) {
               this.playlistExpander = new Playlist.PlaylistExpander(
                  basePlaylist.id, basePlaylist.title);

               if (this.playlistExpander != null) {
                  final String[] files = rsrc
                     .getStringArray(filesResID);
                  final String[] titles = rsrc
                     .getStringArray(titlesResID);
                  final String[] descriptions = rsrc
                     .getStringArray(descriptionsResID);
                  final String[] trackTypes = rsrc
                     .getStringArray(trackTypesResID);
                  // The expanded playlist inherits author, album, genre and artwork from the base;
                  // expand takes the four arrays and build produces the result.
                  this.playlistExpander.author = basePlaylist.author;
                  playlistExpander.album = basePlaylist.album;
                  playlistExpander.genre = basePlaylist.genre;
                  playlistExpander.artwork = basePlaylist.artwork;
                  expandedPlaylist = playlistExpander.expand(
                     files, titles, descriptions, trackTypes)
                                    .build();
               }
            }
         }

         // A cancel during expansion takes precedence over a null result, giving
         // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
         if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            this.setStatus(LoadStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         if (expandedPlaylist == null) {
            this.setStatus(LoadStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         // EXPANDED is stored and AudioService is passed the base playlist before the expanded one
         // replaces it as current.
         this.setStatus(LoadStatus.EXPANDED);

         AudioService.onPlaylistExpanded(basePlaylist);

         if (expandedPlaylist != null) {
            final Intent successIntent = new Intent();
            successIntent
               .setAction(
               "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            successIntent
               .addCategory(
               Intent.CATEGORY_DEFAULT);
            Audio496085_PlaylistManager
               .setCurrentPlaylist(expandedPlaylist);
            successIntent.putExtra("com.evsarix.fullalbummeriambelina.PlaylistManager.extra.PLAYLIST_ID",
               expandedPlaylist.id);
            broadcastManager.sendBroadcast(successIntent);

         }

         // Saving comes after the PLAYLIST_EXPANDED broadcast, so status moves on to SAVING and
         // then SAVED or ERROR_SAVING, each with its own broadcast.
         if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
         }
      }
      else if ("com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.action.SAVE"
         .equals(action)) {
         // A null current playlist or a missing or empty filename makes savePlaylist report
         // ERROR_SAVING.
         this.setStatus(LoadStatus.SAVING);
         this.savePlaylist(Audio496085_PlaylistManager.getCurrentPlaylist(), intent
            .getStringExtra("com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.action.CANCEL"
         .equals(action)) {
         // Cancelling is handled in onStartCommand.
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null
          && "com.evsarix.fullalbummeriambelina.Audio496085.PlaylistManager.action.CANCEL"
             .equals(intent.getAction())) {
         this.cancelled = true;
         if (playlistLoader != null) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
         if (playlistExpander != null) {
            playlistExpander.cancel();
         }
         this.stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
