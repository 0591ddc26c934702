/*
 * Runnable that removes dialog 3 on the outer Audio496085 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.evsarix.fullalbummeriambelina;

import android.widget.Toast;

final class Audio496085TrackInfoErrorTask implements Runnable {
   final Audio496085 outer;

   Audio496085TrackInfoErrorTask(final Audio496085 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);

      // Dialog 3 is removed first.
      final Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
