/*
 * Callback that replaces dialog 3 with the track info dialog (2) once the tag read finishes. It
 * copies artist, album and year when tags were found and blanks otherwise; the title and
 * description come from the item.
 */
package com.lanmerix.pop.rock;

final class TrackTagsCallback
  implements TrackInfoCallback
{
  final Audio519660 activity;
  final AudioItem item;
  
  TrackTagsCallback(Audio519660 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // Null means no tags could be read; single fields may still be null when only some tags exist.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
