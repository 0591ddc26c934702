/*
 * Makes one HTTP request for a stream address off the main thread and turns the reply into a
 * StreamMetadata or an error. Every failure goes through fail, which stores the text and code in
 * fields and returns null. onPostExecute reads those fields on the main thread after
 * doInBackground has returned. The title is read only when the server announces a metadata
 * interval.
 */
package com.evsarix.fullalbummeriambelina;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream for its ICY headers and first metadata block. On the main thread it then calls
 * onError, when something went wrong, and onMetadata with the result, null after an error.
 */
final class StreamInfoTask extends AsyncTask<Void, Void, StreamMetadata> {
   interface PlaylistCallback {
      void onMetadata(StreamMetadata metaInfo);

      /**
       * Codes -1 (a web page came back) and -3 (an HTTP error status) carry the page or body;
       * -2 (the request failed) carries the failure's message.
       */
      void onError(String data, int error);
   }

   /**
    * Negative, so none of them can be mistaken for an HTTP status; there is one per failure path
    * in doInBackground.
    */
   static final int ERROR_HTML = -1;
   static final int ERROR_REQUEST = -2;
   static final int ERROR_HTTP_STATUS = -3;

   private final String url;
   private final PlaylistCallback callback;
   /**
    * Set only by fail; a non-null value is what tells onPostExecute that an error happened.
    */
   private String errorData;
   private int error;

   StreamInfoTask(final String url, final PlaylistCallback callback) {
      this.url = url;
      this.callback = callback;
   }

   @Override
   protected StreamMetadata doInBackground(final Void... params) {
      try {
         final HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
         // Without this request header an ICY server sends no icy-metaint and no interleaved
         // metadata, so the title would stay null.
         connection.setRequestProperty("Icy-MetaData", "1");
         try {
            // Checked before the content type, so an HTML error page counts as ERROR_HTTP_STATUS.
            // getErrorStream may be null, and readText turns that into an empty string.
            if (connection.getResponseCode() >= 400) {
               return this.fail(readText(connection.getErrorStream()), ERROR_HTTP_STATUS);
            }
            final String contentType = connection.getContentType();
            // Lower-cased and matched as a prefix, so "TEXT/HTML; charset=utf-8" also counts as a
            // page.
            if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
               return this.fail(readText(connection.getInputStream()), ERROR_HTML);
            }
            final String metaInt = connection.getHeaderField("icy-metaint");
            // A non-numeric icy-metaint throws NumberFormatException, which the catch below
            // reports as ERROR_REQUEST.
            return new StreamMetadata(connection.getHeaderField("icy-name"), connection.getHeaderField("icy-genre"),
               metaInt == null ? null : readStreamTitle(connection.getInputStream(), Integer.parseInt(metaInt.trim())));
         } finally {
            connection.disconnect();
         }
      } catch (IOException | RuntimeException e) {
         // String.valueOf turns a null message into the text "null".
         return this.fail(String.valueOf(e.getMessage()), ERROR_REQUEST);
      }
   }

   @Override
   protected void onPostExecute(final StreamMetadata result) {
      if (this.errorData != null) {
         // onError always comes before onMetadata, which still runs and receives null.
         this.callback.onError(this.errorData, this.error);
      }
      this.callback.onMetadata(result);
   }

   private StreamMetadata fail(final String data, final int error) {
      this.errorData = data;
      this.error = error;
      return null;
   }

   /**
    * Skips the audio before the first metadata block, whose length byte counts 16-byte units.
    */
   private static String readStreamTitle(final InputStream stream, final int metaInt) throws IOException {
      // Example: a metaInt of 16 skips 16 audio bytes, and a length byte of 2 then reads a 32-byte
      // block. A stream that ends early throws EOFException, which is reported as ERROR_REQUEST.
      final DataInputStream in = new DataInputStream(stream);
      in.readFully(new byte[metaInt]);
      final byte[] block = new byte[in.readUnsignedByte() * 16];
      in.readFully(block);
      final String metadata = new String(block, "UTF-8");
      // 13 is the marker's length. For "StreamTitle='Live song';" the value runs from index 13 up
      // to the "';" and is "Live song".
      final int start = metadata.indexOf("StreamTitle='");
      if (start < 0) {
         return null;
      }
      final int end = metadata.indexOf("';", start + 13);
      // When there is no closing "';", the rest of the block is returned, including any zero
      // padding.
      return metadata.substring(start + 13, end < 0 ? metadata.length() : end);
   }

   private static String readText(final InputStream in) throws IOException {
      if (in == null) {
         return "";
      }
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      // Reads until read returns -1, so the whole body is held in memory before it is decoded as
      // UTF-8.
      for (int count; (count = in.read(buffer)) >= 0; ) {
         out.write(buffer, 0, count);
      }
      in.close();
      return out.toString("UTF-8");
   }
}
