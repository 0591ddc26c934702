/*
 * Runs Audio496085_PlaylistManager as a started service through AndroidSystem. It checks the
 * broadcasts the manager sends, their STATUS extra and the load status it stores. The manager
 * works on a static current playlist that SAVE writes out and LOAD and EXPAND replace. setUp and
 * saveOnePlaylist clear that playlist, so each later check depends on the file alone.
 */
package com.evsarix.fullalbummeriambelina;

import static com.evsarix.fullalbummeriambelina.TestSupport.actions;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions are this prefix plus action.NAME, and broadcasts are this prefix plus broadcast.NAME.
   */
  private static final String PREFIX = Audio496085_PlaylistManager.getActionPrefix();
  private static final String EXTRA = "com.evsarix.fullalbummeriambelina.PlaylistManager.extra.";
  private AndroidSystem system;
  private List<Intent> broadcasts;

  @Before
  public void setUp() {
    system = new AndroidSystem();
    Audio496085_PlaylistManager.setCurrentPlaylist(null);
    broadcasts = TestSupport.record(system.app, PREFIX + "broadcast.PLAYLIST_LOADED",
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
        PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
  }

  private Intent intent(String action, String filename) {
    Intent intent = new Intent(PREFIX + "action." + action, null, system.app, Audio496085_PlaylistManager.class);
    // A null filename is allowed; CANCEL sends one.
    return intent.putExtra(EXTRA + "FILENAME", filename);
  }

  private void start(Intent intent) {
    system.app.startService(intent);
    system.settle();
  }

  private String lastStatus() {
    // The STATUS of the latest broadcast; an empty list throws.
    return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
  }

  private void saveOnePlaylist() {
    Audio496085_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Title")
        .expand(new String[] {"http://host/a.mp3"}, new String[] {"A"}, new String[] {"About A"},
            new String[] {"file"})
        .build());
    start(intent("SAVE", "p.dat"));
    // Cleared so that a later load has to read p.dat.
    Audio496085_PlaylistManager.setCurrentPlaylist(null);
  }

  @Test
  public void loadReadsBackWhatSaveWrote() {
    saveOnePlaylist();
    start(Audio496085_PlaylistManager.createLoadIntent(system.app, "p.dat"));

    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions(broadcasts));
    Playlist loaded = Audio496085_PlaylistManager.getCurrentPlaylist();
    // The id comes back in the broadcast's PLAYLIST_ID extra; the title and the item's four fields
    // come from the file.
    assertEquals("id", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("Title", loaded.title);
    AudioItem item = loaded.items.get(0);
    assertEquals(Arrays.asList("http://host/a.mp3", "A", "About A", "file"),
        Arrays.asList(item.file, item.title, item.description, item.trackType));
    assertEquals(LoadStatus.FRESH, Audio496085_PlaylistManager.readStatus(system.app));
  }

  @Test
  public void loadRejectsStaleMissingAndUnknownFiles() throws Exception {
    saveOnePlaylist();
    // Example: saved at t and loaded at t+5 ms or later, the file is older than the 1 ms limit, so
    // the status is STALE.
    Thread.sleep(5);
    start(intent("LOAD", "p.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("STALE", lastStatus());

    start(intent("LOAD", "none.dat"));
    assertEquals("NOT_FOUND", lastStatus());

    try (OutputStream out = system.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes());
    }
    start(intent("LOAD", "bad.dat"));
    // An unreadable file ends with the status LOADING in its broadcast, not NOT_FOUND or STALE.
    assertEquals("LOADING", lastStatus());
    // All three failures send PLAYLIST_NOT_LOADED and leave no current playlist.
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED",
        "PLAYLIST_NOT_LOADED"), actions(broadcasts));
    assertEquals(null, Audio496085_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void expandMakesItemsFromTheArraysAndSavesThem() {
    // An empty base playlist: expanding keeps its id and adds one item per resource entry. With
    // SAVE_AFTER_EXPANDING it also saves and records SAVED.
    Audio496085_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", "Base").build());
    start(intent("EXPAND", "p.dat")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
    Playlist expanded = Audio496085_PlaylistManager.getCurrentPlaylist();
    assertEquals("base", expanded.id);
    String[] types = system.app.getResources().getStringArray(R.array.playlist_track_types);
    assertEquals(types.length, expanded.items.size());
    // The last item's type matching the last array entry shows that the arrays were read in order.
    assertEquals(types[types.length - 1], expanded.items.get(types.length - 1).trackType);
    assertEquals(LoadStatus.SAVED, Audio496085_PlaylistManager.readStatus(system.app));
  }

  @Test
  public void saveWithoutCurrentPlaylistIsAnError() {
    // There is no current playlist to write, so SAVE ends in ERROR with ERROR_SAVING.
    start(intent("SAVE", "p.dat"));

    assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
    assertEquals("ERROR_SAVING", lastStatus());
  }

  @Test
  public void cancelEndsALaterLoadInTheSameInstance() {
    saveOnePlaylist();
    IntentServiceController<Audio496085_PlaylistManager> manager = Robolectric.buildIntentService(
        Audio496085_PlaylistManager.class, intent("LOAD", "p.dat")).create();
    // CANCEL is handed to this instance's onStartCommand before the LOAD intent it was built with
    // is started. That LOAD then ends as CANCELLED_LOADING, and the status is stored.
    manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
    manager.startCommand(0, 2);

    assertEquals("CANCELLED_LOADING", lastStatus());
    assertEquals(LoadStatus.CANCELLED_LOADING, Audio496085_PlaylistManager.readStatus(system.app));
  }
}
