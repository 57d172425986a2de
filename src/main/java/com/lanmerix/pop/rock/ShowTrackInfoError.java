/*
 * Runnable run on the activity when track info can't be fetched; its only effects are the dialog
 * removal and a long toast.
 */
package com.lanmerix.pop.rock;

import android.widget.Toast;

final class ShowTrackInfoError
  implements Runnable
{
  final Audio519660 activity;
  
  ShowTrackInfoError(Audio519660 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 before showing the failure toast.
    this.activity.removeDialog(3);
    
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
