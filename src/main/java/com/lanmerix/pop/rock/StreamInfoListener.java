package com.lanmerix.pop.rock;

/**
 * Shows the stream's metadata for the item, and records the URI for some failures.
 */
final class StreamInfoListener
  implements TrackInfoNetworkTask.Listener
{
  final Audio519660 activity;
  final AudioItem item;
  
  StreamInfoListener(Audio519660 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only error codes -3 and -1 keep the URI in lastBadHtml; any other code is dropped
    // without changing state.
    if ((code == -3) || (code == -1)) {
      // In Listener's codes, -3 is a malformed URL and -1 a reply with no status line. Code -2, an
      // I/O failure, is never recorded.
      this.activity.lastBadHtml = uri;
    }
  }
}
