/*
 * Shows the album's tracks in a ListView and connects them to two services. onCreate registers a
 * local receiver for the playlist manager's broadcasts, asks the manager to load the saved
 * playlist, and starts and binds the cache service. A loaded or expanded playlist fills the list,
 * while a missing one makes the activity build the base playlist from resources and send it off
 * for expansion. The items field and the adapter's rows stay index-aligned, since taps look items
 * up by position. Track info fills the trackInfo fields, builds the text from them and shows
 * dialog 2 once dialog 3 is removed.
 */
package com.evsarix.fullalbummeriambelina;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The album's track list. A tap downloads a track into the cache; a long press shows its track
 * info in dialog 2, with dialog 3 shown while it is fetched.
 */
public class Audio496085 extends Activity {
   /**
    * The same name goes into both the load intent and the expand intent, so a playlist saved after
    * expanding is the one found on the next start.
    */
   static final String PLAYLIST_FILENAME = "playlist.dat";
   /**
    * Handed to the cache service as soon as it connects.
    */
   static final String CACHE_FILENAME = "audiocache.dat";
   /**
    * The expand intent's extra keys are this prefix plus a name such as "FILENAME", so the reader
    * must use the same full keys.
    */
   private static final String EXTRA_PREFIX = "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.";

   /**
    * showTrackInfo clears these fields with resetTrackInfoState before filling them, so nothing
    * from a former track is left in the text.
    */
   String trackInfoTitle = "";
   String trackInfoArtist = "";
   String trackInfoAlbum = "";
   String trackInfoYear = "";
   String trackInfoShoutcast = "";
   String trackInfoDescription = "";
   /**
    * updateTrackInfoText shows the text only while this is true; it is set only after the text has
    * been built.
    */
   boolean showingTrackInfo;
   /**
    * The page a stream answered with instead of audio.
    */
   String lastBadHtml;
   /**
    * Built by prepareTrackInfoDialog from the non-empty fields; dialog 2 is created with it and
    * updated from it.
    */
   private String trackInfoText = "";
   /**
    * Null until dialog 2 is first created; kept so updateTrackInfoText can change the message of a
    * dialog that already exists.
    */
   private AlertDialog trackInfoDialog;
   private ArrayAdapter<String> trackList;
   /**
    * Starts as an empty list, not null; showPlaylist replaces it with the playlist's items, in the
    * same order as the adapter's rows.
    */
   private List<AudioItem> items = Collections.emptyList();
   /**
    * Null until the service connects and again after it disconnects, so every use checks it first.
    */
   private AudioCacheService cacheService;

   /**
    * Only PLAYLIST_NOT_LOADED leads to expansion; LOADED and EXPANDED both show whatever the
    * manager currently holds.
    */
   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
            Audio496085.this.expandBasePlaylist();
         } else {
            // showPlaylist returns on null, so a broadcast that arrives with no current playlist
            // leaves the list as it was.
            Audio496085.this.showPlaylist(Audio496085_PlaylistManager.getCurrentPlaylist());
         }
      }
   };

   private final ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(final ComponentName name, final IBinder binder) {
         // The unchecked cast relies on the cache service returning a ServiceBinder of itself from
         // its bind.
         Audio496085.this.cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
         Audio496085.this.cacheService.loadCache(CACHE_FILENAME, true);
      }

      @Override
      public void onServiceDisconnected(final ComponentName name) {
         // Once this is cleared, taps do nothing and track info skips the cached-file branch until
         // the service reconnects.
         Audio496085.this.cacheService = null;
      }
   };

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The list is built in code with the platform's one-line row layout, so each row shows the
      // item's title string.
      final ListView list = new ListView(this);
      this.trackList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
      list.setAdapter(this.trackList);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // A tap made before the service connects is dropped, not queued.
            if (Audio496085.this.cacheService != null) {
               // The position indexes items directly, which holds because showPlaylist adds
               // exactly one row per item in the same order.
               Audio496085.this.cacheService.startDownload(Audio496085.this.items.get(position).file);
            }
         }
      });
      list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @Override
         public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            Audio496085.this.requestTrackInfo(Audio496085.this.items.get(position));
            // Returning true consumes the long press, so it does not also count as a tap and start
            // a download.
            return true;
         }
      });
      this.setContentView(list);

      // Action names are the manager's prefix plus "broadcast." plus the event, for example the
      // prefix followed by "broadcast.PLAYLIST_LOADED".
      final String broadcastPrefix = Audio496085_PlaylistManager.getActionPrefix() + "broadcast.";
      final IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
      filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
      filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
      // An intent without categories still matches, because only the intent's own categories must
      // appear in the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The receiver is registered before the load is started, so the load's answer cannot arrive
      // while nothing is listening.
      LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
      this.startService(Audio496085_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

      // The service is started as well as bound, so it keeps running after onDestroy unbinds it;
      // with the bind alone it would stop along with this activity.
      this.startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
   }

   @Override
   protected void onDestroy() {
      // This undoes the registration and the binding made in onCreate, so neither outlives the
      // activity.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
      this.unbindService(this.cacheConnection);
      super.onDestroy();
   }

   /**
    * Sets the base playlist from the string resources as current and has the manager expand it
    * from the shipped arrays and save it, so the next start loads it.
    */
   private void expandBasePlaylist() {
      // The playlist set as current below is built before any expansion, so it has no items, and
      // the list stays empty until PLAYLIST_EXPANDED arrives.
      final Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(
         this.getString(R.string.playlist_id), this.getString(R.string.playlist_title));
      base.author = this.getString(R.string.playlist_author);
      base.album = this.getString(R.string.playlist_album);
      base.genre = this.getString(R.string.playlist_genre);
      base.artwork = this.getString(R.string.playlist_artwork);
      Audio496085_PlaylistManager.setCurrentPlaylist(base.build());

      final Intent intent = new Intent(Audio496085_PlaylistManager.getActionPrefix() + "action.EXPAND",
         null, this, Audio496085_PlaylistManager.class);
      // Only resource ids are sent. The expander indexes all four arrays by playlist_files' index,
      // so each array must be at least that long.
      intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
      intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
      intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
      intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
      intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
   }

   /**
    * Replaces both the item list and the rows: it clears the rows and then adds one title per
    * item, so row i always shows items[i].
    */
   private void showPlaylist(final Playlist playlist) {
      if (playlist == null) {
         return;
      }
      this.items = playlist.items;
      this.trackList.clear();
      for (final AudioItem item : this.items) {
         this.trackList.add(item.title);
      }
   }

   /**
    * Shows progress dialog 3 first and then picks a source. A stream is asked for its metadata, a
    * track the cache holds is read from its local file, and any other track is shown from its
    * playlist fields on the UI thread. For example, a "file" track not yet downloaded takes the
    * last branch, as does every non-stream track before the service connects.
    */
   private void requestTrackInfo(final AudioItem item) {
      this.showDialog(3);
      if (item.isStream()) {
         new StreamInfoTask(item.file, new Audio496085StreamInfoCallback(this, item)).execute();
      } else if (this.cacheService != null && this.cacheService.isCached(item.file)) {
         new TrackInfoTask(new Audio496085TrackInfoListener(this, item)).execute(this.cacheService.getFilePath(item.file));
      } else {
         this.runOnUiThread(new Audio496085ShowTrackInfoTask(this, item));
      }
   }

   /**
    * Shows what a stream says of itself in dialog 2. Null metadata ends in the error toast.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metaInfo) {
      // On null metadata the fields are left untouched and dialog 3 is not removed here.
      if (metaInfo == null) {
         this.runOnUiThread(new Audio496085TrackInfoErrorTask(this));
         return;
      }
      // The order matters. Dialog 3 goes first, then the fields are reset and filled, the text is
      // built and the flag is set, and only then is dialog 2 shown, so onPrepareDialog finds the
      // new text with showingTrackInfo true.
      this.removeDialog(3);
      this.resetTrackInfoState();
      this.trackInfoTitle = item.title;
      this.trackInfoDescription = item.description;
      // The stream line joins the non-empty name, genre and title: name "Night", null genre and
      // title "Tune" give "Night\nTune".
      this.trackInfoShoutcast = TextUtils.join("\n", nonEmpty(metaInfo.name, metaInfo.genre, metaInfo.title));
      this.prepareTrackInfoDialog();
      this.showingTrackInfo = true;
      this.updateTrackInfoText();
      this.showDialog(2);
   }

   /**
    * Also turns showingTrackInfo off, so a dialog updated before the next text is ready shows an
    * empty message.
    */
   void resetTrackInfoState() {
      this.trackInfoTitle = "";
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoShoutcast = "";
      this.trackInfoDescription = "";
      this.trackInfoText = "";
      this.showingTrackInfo = false;
   }

   /**
    * Makes the dialog's text from the fields that are not empty, one labelled line each.
    */
   void prepareTrackInfoDialog() {
      // label gives null for an empty value and nonEmpty drops nulls, so absent fields leave no
      // line; a track with only a title and a year gives two lines.
      this.trackInfoText = TextUtils.join("\n", nonEmpty(
         label(R.string.label_title, this.trackInfoTitle),
         label(R.string.label_artist, this.trackInfoArtist),
         label(R.string.label_album, this.trackInfoAlbum),
         label(R.string.label_year, this.trackInfoYear),
         label(R.string.label_stream, this.trackInfoShoutcast),
         label(R.string.label_description, this.trackInfoDescription)));
   }

   /**
    * Puts the text in dialog 2, or clears it when not in track info mode.
    */
   void updateTrackInfoText() {
      // While this is null, the text goes in later, when onCreateDialog builds dialog 2.
      if (this.trackInfoDialog != null) {
         this.trackInfoDialog.setMessage(this.showingTrackInfo ? this.trackInfoText : "");
      }
   }

   @Override
   protected Dialog onCreateDialog(final int id) {
      // Only ids 2 and 3 are handled here; any other id goes to the platform default.
      if (id == 2) {
         // A managed dialog is created once and then reused, so later text reaches it through
         // onPrepareDialog rather than through this builder.
         this.trackInfoDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info)
            .setMessage(this.trackInfoText)
            .setPositiveButton(android.R.string.ok, null)
            .create();
         return this.trackInfoDialog;
      }
      if (id == 3) {
         // This is built anew on each showing, because showTrackInfo removes dialog 3 instead of
         // dismissing it.
         final ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(this.getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         return progress;
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // onPrepareDialog runs before every showing of a managed dialog, so a reused dialog 2 gets
      // the latest text.
      if (id == 2) {
         this.updateTrackInfoText();
      }
   }

   private String label(final int labelId, final String value) {
      // For a non-empty value the label resource is formatted with that value; a null or empty
      // value gives null.
      return TextUtils.isEmpty(value) ? null : this.getString(labelId, value);
   }

   /**
    * Keeps the order and drops null and empty strings; with none left it returns an empty list,
    * which TextUtils.join turns into "".
    */
   private static List<String> nonEmpty(final String... values) {
      final List<String> result = new ArrayList<String>();
      for (final String value : values) {
         if (!TextUtils.isEmpty(value)) {
            result.add(value);
         }
      }
      return result;
   }
}
