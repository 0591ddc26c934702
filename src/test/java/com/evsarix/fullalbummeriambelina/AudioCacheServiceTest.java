/*
 * Checks AudioCacheService through the instance a bind hands out. It covers downloads from a local
 * HTTP server, cache maps loaded and saved by the loader and saver services, deletion, loss of
 * connectivity and cancellation. Every cache broadcast goes into one list in arrival order. Tests
 * compare the action suffixes with actions() or fetch the latest of one action with last. setUp
 * starts and binds the service as the app does, then clears the list, so each test sees only its
 * own broadcasts.
 */
package com.evsarix.fullalbummeriambelina;

import static com.evsarix.fullalbummeriambelina.TestSupport.actions;
import static com.evsarix.fullalbummeriambelina.TestSupport.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String PREFIX = "com.evsarix.fullalbummeriambelina.AudioCache.broadcast.";
  /**
   * Filled with 7 in setUp, so the byte comparison can tell the download apart from a zeroed file.
   */
  private static final byte[] AUDIO = new byte[200000];
  private AndroidSystem system;
  private HttpServer server;
  private String audioUrl;
  private List<Intent> broadcasts;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    Arrays.fill(AUDIO, (byte) 7);
    system = new AndroidSystem();
    server = TestSupport.serve();
    audioUrl = answer(server, "/a.mp3", "audio/mpeg", AUDIO);
    // A null registration for each file name the tests use, so no map from an earlier test is
    // reused.
    for (String name : new String[] {"cache.dat", "next.dat", "other.dat"}) {
      AudioCacheService.registerCacheMap(name, null);
    }
    broadcasts = TestSupport.record(system.app, PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED",
        PREFIX + "ALREADY_IN_CACHE", PREFIX + "ERROR", PREFIX + "DELETED", PREFIX + "LOADED",
        PREFIX + "SAVED", PREFIX + "CANCELLED", PREFIX + "STATUS_CHANGE");
    service = startAndBind();
    broadcasts.clear();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** Starts and binds the service and makes cache.dat current, as the app does. */
  private AudioCacheService startAndBind() {
    // An array, because the anonymous connection can only write through an effectively final
    // local. It stays null until settle idles the main looper and the connection is called.
    AudioCacheService[] bound = new AudioCacheService[1];
    system.app.startService(new Intent(AudioCacheService.ACTION_START, null, system.app, AudioCacheService.class));
    system.app.bindService(new Intent(system.app, AudioCacheService.class), new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
        bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {}
    }, Context.BIND_AUTO_CREATE);
    system.settle();
    // Makes cache.dat current; the second settle runs the loader that this starts.
    bound[0].loadCache("cache.dat", false);
    system.settle();
    return bound[0];
  }

  private Intent last(String action) {
    // Searched from the end, so the latest broadcast of that action is returned; on failure, every
    // action seen is listed.
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if (broadcasts.get(i).getAction().equals(PREFIX + action)) {
        return broadcasts.get(i);
      }
    }
    throw new AssertionError("no " + action + " in " + actions(broadcasts));
  }

  private void download() {
    // True means the download was accepted; the no-connectivity case below gets false.
    assertTrue(service.startDownload(audioUrl));
    system.settle();
  }

  @Test
  public void downloadLandsInTheCacheAndTheMapIsSaved() throws Exception {
    List<Intent> progressReports = TestSupport.record(system.app,
        "com.evsarix.fullalbummeriambelina.FileDownloader.broadcast.PROGRESS");
    download();

    // Indexes: 0 and 1 are STATUS_CHANGE, 2 is DOWNLOADING, 3 is STATUS_CHANGE carrying
    // DOWNLOADED, 4 is DOWNLOADED and 5 is SAVED. So the map is saved after the file lands.
    assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE",
        "DOWNLOADED", "SAVED"), actions(broadcasts));
    assertEquals("DOWNLOADED", broadcasts.get(3).getStringExtra(AudioCacheService.EXTRA_STATUS));
    assertTrue(service.isCached(audioUrl));
    File file = new File(service.getFilePath(audioUrl));
    assertEquals(new AudioCacheMap(null).getFolderPath(), file.getParent());
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    Intent progress = progressReports.get(0);
    assertEquals(AUDIO.length, progress.getLongExtra("com.evsarix.fullalbummeriambelina.extra.TOTAL_BYTES", 0));
    assertTrue(progress.getLongExtra("com.evsarix.fullalbummeriambelina.extra.PROGRESS_BYTES", 0) > 0);

    broadcasts.clear();
    // A second request for a cached URL reports ALREADY_IN_CACHE with no DOWNLOADING, and the
    // service has left the foreground.
    download();
    assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions(broadcasts));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void unacceptableTypeFailedFetchAndNoConnectivityCacheNothing() {
    assertTrue(service.startDownload(answer(server, "/page", "text/html", "<html></html>".getBytes())));
    system.settle();
    // A text/html reply is refused, and the ERROR broadcast carries the formatted message in
    // EXTRA_FILE.
    assertEquals(system.app.getString(R.string.unacceptable_type, "text/html"),
        last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));

    // A path the server was never given: the error text is empty, the item is marked ERROR and
    // nothing is cached.
    String missing = audioUrl.replace("a.mp3", "missing.mp3");
    assertTrue(service.startDownload(missing));
    system.settle();
    assertEquals("", last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
    assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
    assertFalse(service.isCached(missing));

    // With no connectivity, startDownload refuses at once: it returns false, starts no service and
    // stays out of the foreground.
    system.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    system.settle();
    try {
      assertFalse(service.startDownload(audioUrl));
      assertNull(shadowOf(system.app).getNextStartedService());
      assertTrue(shadowOf(service).isForegroundStopped());
    } finally {
      // Connectivity is restored even when an assertion fails.
      system.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      system.settle();
    }
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    download();
    // The path is read before delete, while the map still holds it.
    File file = new File(service.getFilePath(audioUrl));

    assertTrue(service.delete(audioUrl));
    system.settle();

    // DELETED names the URL in EXTRA_FROM_URI, and the file is gone from disk.
    assertEquals(audioUrl, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    assertFalse(file.exists());
    assertFalse(service.isCached(audioUrl));
  }

  @Test
  public void savedMapComesBackInANewInstanceAndReloads() throws Exception {
    download();
    // With a new instance and a null registration, cache.dat must be read from disk, which shows
    // that the download's SAVED wrote it.
    system.restartCacheService();
    AudioCacheService.registerCacheMap("cache.dat", null);
    broadcasts.clear();

    service = startAndBind();
    assertTrue(service.isCached(audioUrl));
    // With no filename, the current file is reloaded; together with the load in startAndBind, that
    // makes two LOADED.
    system.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, system.app, AudioCacheService.class));
    system.settle();

    assertEquals(Arrays.asList("LOADED", "LOADED"), actions(broadcasts));
    assertTrue(service.isCached(audioUrl));
    AudioCacheMap other = new AudioCacheMap(null);
    other.setCached("http://host/b.mp3", true);
    // Written directly in the map's own format. Loading it by name makes it current, and LOADED
    // carries its name.
    other.writeTo(system.app.openFileOutput("other.dat", Context.MODE_PRIVATE));
    system.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, system.app, AudioCacheService.class)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
    system.settle();
    assertEquals("other.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    assertTrue(service.isCached("http://host/b.mp3"));
  }

  @Test
  public void missingOrUnreadableCacheFileIsAnError() throws Exception {
    // A file that does not exist and one that is not a map each give exactly one ERROR and nothing
    // else.
    service.loadCache("none.dat", false);
    system.settle();
    assertEquals(Arrays.asList("ERROR"), actions(broadcasts));

    try (OutputStream out = system.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
      out.write("not a cache".getBytes());
    }
    service.loadCache("bad.dat", false);
    system.settle();
    assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
  }

  @Test
  public void mergeAndDeleteImportsAnotherCacheFile() throws Exception {
    AudioCacheMap other = new AudioCacheMap(null);
    other.setFilePath("http://host/b.mp3", "/music/b.mp3");
    other.setCached("http://host/b.mp3", true);
    other.writeTo(system.app.openFileOutput("other.dat", Context.MODE_PRIVATE));

    // The loader is started directly with MERGE_AND_DELETE. The entries of other.dat join the
    // current cache.dat map, the file is deleted and its name is marked not found.
    system.app.startService(new Intent(system.app, AudioCacheLoader.class)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat")
        .putExtra("com.evsarix.fullalbummeriambelina.extra.MERGE_AND_DELETE", true));
    system.settle();

    assertEquals("other.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    assertTrue(service.isCached("http://host/b.mp3"));
    assertTrue(AudioCacheService.getCacheMap("cache.dat").isCached("http://host/b.mp3"));
    assertFalse(system.app.getFileStreamPath("other.dat").exists());
    assertTrue(AudioCacheService.isMarkedNotFound(system.app, "other.dat"));
  }

  @Test
  public void downloadForAFileNoLongerCurrentIsRecordedThereAndAutoplays() throws Exception {
    // The autoplay is a plain app broadcast, so the test can find it among the Application's sent
    // broadcasts.
    PendingIntent autoplay = PendingIntent.getBroadcast(system.app, 0, new Intent("test.AUTOPLAY"),
        PendingIntent.FLAG_IMMUTABLE);
    assertTrue(service.download(audioUrl, false, true, autoplay));
    // Switched to next.dat before settle runs the download, so the download finishes while another
    // file is current. It is still recorded in cache.dat, which is read back here from disk.
    service.loadCache("next.dat", false);
    system.settle();

    AudioCacheMap recorded = new AudioCacheMap(null);
    recorded.readFrom(system.app.openFileInput("cache.dat"));
    assertTrue(recorded.isCached(audioUrl));
    assertTrue(new File(recorded.getFilePath(audioUrl)).exists());
    assertEquals(audioUrl, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    // Index 0: the autoplay is the first broadcast sent through the Application.
    assertEquals("test.AUTOPLAY", shadowOf(system.app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void loadOfTheFileBeingSavedWaitsForTheSaver() {
    service.saveCache("cache.dat");
    // The load is asked for while the save of the same file is still pending, so only the saver is
    // queued. The loader starts after it, giving SAVED then LOADED.
    service.loadFile("cache.dat");

    Intent saver = shadowOf(system.app).getNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
    assertNull(shadowOf(system.app).peekNextStartedService());
    system.run(saver);
    system.settle();

    assertEquals(Arrays.asList("SAVED", "LOADED"), actions(broadcasts));
  }

  @Test
  public void aLoaderStoppedInTheMiddleEndsAsCancelled() {
    service.saveCache("cache.dat");
    system.settle();
    service.loadFile("cache.dat");
    // The loader is built by hand, and onDestroy is called before it handles its intent, as when
    // Android stops it midway. It then reports CANCELLED instead of LOADED.
    IntentServiceController<AudioCacheLoader> loader = Robolectric.buildIntentService(
        AudioCacheLoader.class, shadowOf(system.app).getNextStartedService()).create();
    loader.get().onDestroy();
    loader.handleIntent();
    system.settle();

    assertEquals(Arrays.asList("SAVED", "CANCELLED"), actions(broadcasts));
  }
}
