/*
 * TrackInfoListener that turns a lookup result into the track-info dialog. It removes dialog 3 and
 * resets the outer state, fills title and description from the AudioItem and artist, album and
 * year from the result, then shows dialog 2.
 */
package com.evsarix.fullalbummeriambelina;

final class Audio496085TrackInfoListener implements TrackInfoListener {
   final Audio496085 outer;
   final AudioItem item;

   Audio496085TrackInfoListener(final Audio496085 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();

      this.outer.trackInfoTitle = this.item.title;

      // A null result still opens the dialog, with artist, album and year left empty.
      if (info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";

      this.outer.trackInfoDescription = this.item.description;

      this.outer.prepareTrackInfoDialog();

      this.outer.showingTrackInfo = true;

      this.outer.updateTrackInfoText();

      this.outer.showDialog(
         2);
   }
}
