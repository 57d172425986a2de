package com.lanmerix.pop.rock;

import android.widget.Toast;

final class Audio519660$19
  implements Runnable
{
  final Audio519660 this$0;
  
  Audio519660$19(Audio519660 paramAudio)
  {
    this.this$0 = paramAudio;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 before showing the failure toast; a duration of 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
