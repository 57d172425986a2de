package com.lanmerix.pop.rock;

final class Audio519660$18
  implements Runnable
{
  final Audio519660 this$0;
  final AudioItem val$item;
  
  Audio519660$18(Audio519660 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Used when no metadata is available: only the item's title and description are shown, and the
    // other fields are left empty.
    this.this$0.removeDialog(3);
    
    this.this$0.resetTrackInfo();
    // This prepares the dialog before the fields are filled, while $17 prepares it after
    // updateTrackInfoViews.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
