package com.lanmerix.pop.rock;

final class Audio519660$17
  implements TrackInfoCallback
{
  final Audio519660 this$0;
  final AudioItem val$item;
  
  Audio519660$17(Audio519660 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before the info fields are reset and dialog 2 is shown, so both dialogs
    // never appear together.
    this.this$0.removeDialog(3);
    
    this.this$0.resetTrackInfo();
    Audio519660 localAudio519660 = this.this$0;
    AudioItem localAudioItem = this.val$item;localAudio519660.trackInfoTitle = localAudioItem.title;
    // A null TrackInfo still opens the dialog, with the title and description from the item and
    // empty artist, album and year.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both branches.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
