/*
 * Test helpers that collect local broadcasts into a list and stand up a loopback HTTP server whose
 * paths return fixed responses; call serve before answer, which reads the server's bound port.
 */
package com.evsarix.fullalbummeriambelina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Records local broadcasts, and serves fixed answers over HTTP on 127.0.0.1. */
final class TestSupport {
  private TestSupport() {}

  /**
   * The returned list starts empty and is filled by the receiver as matching broadcasts arrive.
   */
  static List<Intent> record(Context context, String... actions) {
    List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Intents carrying the default category match only if the filter lists it too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  static List<String> actions(List<Intent> intents) {
    // Keeps the text after the last dot, so "a.b.DONE" gives "DONE"; with no dot, lastIndexOf
    // gives -1 and the whole action is kept.
    return intents.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1))
        .collect(Collectors.toList());
  }

  static HttpServer serve() throws IOException {
    // Port 0 makes the system choose a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    return server;
  }

  /** Answers path with the body; headers come as name, value pairs. */
  static String answer(HttpServer server, String path, String type, byte[] body, String... headers) {
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().add("Content-Type", type);
      // An odd number of header strings throws when a request arrives.
      for (int i = 0; i < headers.length; i += 2) {
        exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
      }
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    // Uses the port actually bound by serve.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
