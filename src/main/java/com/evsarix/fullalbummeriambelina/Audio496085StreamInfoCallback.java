package com.evsarix.fullalbummeriambelina;

/**
 * Hands stream results for one item back to the activity.
 */
final class Audio496085StreamInfoCallback implements StreamInfoTask.PlaylistCallback {
   final Audio496085 outer;
   final AudioItem item;

   Audio496085StreamInfoCallback(final Audio496085 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public void onMetadata(final StreamMetadata metaInfo) {
      this.outer.showTrackInfo(this.item, metaInfo);
   }

   @Override
   public void onError(final String data, final int error) {
      // Only the codes that carry a page keep it in lastBadHtml. Every other code is ignored.
      switch (error) {
         case StreamInfoTask.ERROR_HTTP_STATUS:
         case StreamInfoTask.ERROR_HTML: {
            this.outer.lastBadHtml = data;
         }
      }
   }
}
