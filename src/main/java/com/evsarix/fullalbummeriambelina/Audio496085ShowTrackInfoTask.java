/*
 * Runnable that fills the outer Audio496085's track-info fields from one AudioItem, then removes
 * dialog 3 and shows dialog 2. It takes only the item's title and description, and leaves artist,
 * album, year and shoutcast empty.
 */
package com.evsarix.fullalbummeriambelina;

final class Audio496085ShowTrackInfoTask implements Runnable {
   final Audio496085 outer;
   final AudioItem item;

   Audio496085ShowTrackInfoTask(final Audio496085 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();

      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";

      this.outer.trackInfoDescription = this.item.description;
      this.outer.prepareTrackInfoDialog();

      this.outer.showingTrackInfo = true;

      this.outer.updateTrackInfoText();

      this.outer.showDialog(
         2);
   }
}
