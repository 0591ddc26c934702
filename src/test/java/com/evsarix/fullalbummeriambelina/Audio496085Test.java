/*
 * Drives the Audio496085 activity under Robolectric against a local HTTP server. A test saves a
 * playlist or uses the shipped one, launches the activity, then taps or long-presses rows and
 * checks the cache, the info dialog or the toast. setUp clears the static playlist and cache-map
 * state so no test sees another's, and AndroidSystem runs the services the activity starts.
 */
package com.evsarix.fullalbummeriambelina;

import static com.evsarix.fullalbummeriambelina.TestSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio496085Test {
  private AndroidSystem system;
  private HttpServer server;
  private Audio496085 activity;
  private ListView list;

  @Before
  public void setUp() throws Exception {
    system = new AndroidSystem();
    Audio496085_PlaylistManager.setCurrentPlaylist(null);
    // Null is registered under the activity's cache file name so that no map kept by an earlier
    // test is used.
    AudioCacheService.registerCacheMap(Audio496085.CACHE_FILENAME, null);
    server = TestSupport.serve();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** Launches the app as Android would, with its services run by the helper. */
  private ActivityController<Audio496085> launch() {
    // setup takes the activity through to resumed; settle then runs the services its start-up
    // asked for.
    ActivityController<Audio496085> controller = Robolectric.buildActivity(Audio496085.class).setup();
    system.settle();
    activity = controller.get();
    // Relies on the ListView being the first child of the content view.
    list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return controller;
  }

  /** Launches the app with a saved playlist of the given tracks: file, title, description, type each. */
  private void launchWith(String... tracks) {
    List<List<String>> columns = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    for (int i = 0; i < tracks.length; i++) {
      // Example: eight strings for two tracks give each column two entries, with files at indexes
      // 0 and 4 and titles at 1 and 5.
      columns.get(i % 4).add(tracks[i]);
    }
    String[][] arrays = columns.stream().map(c -> c.toArray(new String[0])).toArray(String[][]::new);
    Audio496085_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
        .expand(arrays[0], arrays[1], arrays[2], arrays[3]).build());
    // Saved through the manager service so the file has the format the activity reads. The current
    // playlist is then cleared, so the activity has to load it.
    system.app.startService(new Intent(Audio496085_PlaylistManager.getActionPrefix() + "action.SAVE", null,
            system.app, Audio496085_PlaylistManager.class)
        .putExtra("com.evsarix.fullalbummeriambelina.PlaylistManager.extra.FILENAME", Audio496085.PLAYLIST_FILENAME));
    system.settle();
    Audio496085_PlaylistManager.setCurrentPlaylist(null);
    launch();
  }

  private List<String> shownTitles() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      titles.add((String) list.getAdapter().getItem(i));
    }
    return titles;
  }

  private void longPress(int position) {
    // Calls the listener directly with no view; position and id are the same number.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    system.settle();
  }

  private String trackInfoShown() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    return shadowOf(dialog).getMessage().toString();
  }

  @Test
  public void startShowsTheShippedTracksThenLoadsThemFromTheSavedFile() {
    List<String> shipped = Arrays.asList(system.app.getResources().getStringArray(R.array.playlist_titles));
    // The first launch finds no saved playlist. Clearing the static one makes the second launch
    // show only what it reads back, with the status FRESH.
    launch().destroy();
    assertEquals(shipped, shownTitles());

    Audio496085_PlaylistManager.setCurrentPlaylist(null);
    launch();
    assertEquals(shipped, shownTitles());
    assertEquals(LoadStatus.FRESH, Audio496085_PlaylistManager.readStatus(system.app));
  }

  @Test
  public void tapDownloadsTheTrackIntoTheCache() {
    String url = answer(server, "/one.mp3", "audio/mpeg", new byte[1000]);
    launchWith(url, "One", "First", "file");

    list.performItemClick(null, 0, 0);
    system.settle();

    assertTrue(system.cacheService().isCached(url));
    // The file length matches the 1000 served bytes, so the whole body was written.
    assertEquals(1000, new File(system.cacheService().getFilePath(url)).length());
  }

  @Test
  public void longPressShowsTitleAndDescriptionThenTheTagsOnceDownloaded() {
    String url = answer(server, "/one.mp3", "audio/mpeg", new byte[1000]);
    launchWith(url, "One", "First", "file");

    longPress(0);
    // Before any download, only the title and description are shown.
    assertEquals("Title: One\nFirst", trackInfoShown());

    list.performItemClick(null, 0, 0);
    system.settle();
    String path = system.cacheService().getFilePath(url);
    // Tags are keyed by file path, which exists only after the download, so they are added between
    // the two long presses.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    longPress(0);
    assertEquals("Title: One\nArtist: Singer\nAlbum: Record\nYear: 1999\nFirst", trackInfoShown());
  }

  @Test
  public void longPressOnAStreamShowsWhatItSaysOfItselfOrTheErrorToast() throws Exception {
    byte[] block = new byte[32];
    byte[] title = "StreamTitle='Live song';".getBytes("UTF-8");
    System.arraycopy(title, 0, block, 0, title.length);
    // Layout: 16 audio bytes to match icy-metaint, then one length byte of 32/16 = 2, then the
    // 32-byte block holding the title and its zero padding, 49 bytes in all.
    byte[] body = new byte[16 + 1 + block.length];
    body[16] = (byte) (block.length / 16);
    System.arraycopy(block, 0, body, 17, block.length);
    String stream = answer(server, "/stream", "audio/mpeg", body, "icy-name", "Radio One", "icy-metaint", "16");
    String page = answer(server, "/page", "text/html", "<html>moved</html>".getBytes("UTF-8"));
    // Two stream tracks; the second answers with an HTML page, which StreamInfoTask reports as
    // ERROR_HTML.
    launchWith(stream, "Radio", "On air", "stream", page, "Gone", "Off air", "stream");

    longPress(0);
    // No icy-genre header is served, and the expected text has no genre line.
    assertEquals("Title: Radio\nStream: Radio One\nLive song\nOn air", trackInfoShown());

    longPress(1);
    assertEquals(system.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertEquals("<html>moved</html>", activity.lastBadHtml);
  }
}
