/*
 * Runnable that replaces dialog 3 with the track info dialog (2) for an item without tags. It
 * fills only the title and description, and blanks artist, album, year and the Shoutcast field.
 */
package com.lanmerix.pop.rock;

final class ShowPlainTrackInfo
  implements Runnable
{
  final Audio519660 activity;
  final AudioItem item;
  
  ShowPlainTrackInfo(Audio519660 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    
    this.activity.resetTrackInfo();
    // This prepares the dialog before the fields are filled, while TrackTagsCallback prepares it
    // after updateTrackInfoViews.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    
    // Views are refreshed only after all six fields are set, and showingTrackInfo is raised before
    // showDialog(2).
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
