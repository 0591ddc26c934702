package com.evsarix.fullalbummeriambelina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the Android system's part under Robolectric, which records started and bound services
 * but runs neither: it runs each started intent in its service (an IntentService handles it and
 * is destroyed, as Android does once its queue is empty), hands AudioCacheService's binder to
 * whoever binds it, and idles the main looper. AsyncTasks run on the thread that executes them.
 * Each test starts, as a new process would, with no LocalBroadcastManager of an earlier test.
 */
final class AndroidSystem {
  final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<AudioCacheService> cacheService;
  private int startId;

  AndroidSystem() {
    try {
      // LocalBroadcastManager keeps its singleton in this static field; nulling it makes the next
      // getInstance build a new one with no receivers.
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // doInBackground then runs inside execute, while onPostExecute is still posted to the main
    // looper and runs when settle idles it.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    cacheService();
  }

  /** The running AudioCacheService, created on first use as a bind or start would create it. */
  AudioCacheService cacheService() {
    if (cacheService == null) {
      cacheService = Robolectric.buildService(AudioCacheService.class).create();
      // onBind is called only once here; every later bindService receives this same binder until
      // restartCacheService registers a new one.
      shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, AudioCacheService.class), cacheService.get().onBind(null));
    }
    return cacheService.get();
  }

  /** Destroys AudioCacheService and creates a new one, as when its process is started anew. */
  void restartCacheService() {
    cacheService.destroy();
    cacheService = null;
    cacheService();
  }

  /** Runs every intent started so far, and those they start, until all is quiet. */
  void settle() {
    for (Intent intent; ; ) {
      // Idling first lets posted callbacks and broadcasts run, and these may start more services;
      // the loop ends only when idling leaves no started intent.
      shadowOf(Looper.getMainLooper()).idle();
      if ((intent = shadowOf(app).getNextStartedService()) == null) {
        return;
      }
      run(intent);
    }
  }

  void run(Intent intent) {
    String className = intent.getComponent().getClassName();
    if (className.equals(AudioCacheService.class.getName())) {
      // Robolectric records a bindService intent as started too; the app binds with no action.
      if (intent.getAction() != null) {
        cacheService().onStartCommand(intent, 0, ++startId);
      }
      return;
    }
    try {
      // Each intent gets a new instance that is created, handles it and is destroyed, so instance
      // fields never carry over between intents. A class that is not an IntentService fails
      // asSubclass.
      Robolectric.buildIntentService(Class.forName(className).asSubclass(IntentService.class), intent)
          .create()
          .startCommand(0, ++startId)
          .destroy();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }
}
