package com.lanmerix.pop.rock;

final class Audio519660$16
  implements TrackInfoNetworkTask.Listener
{
  final Audio519660 this$0;
  final AudioItem val$item;
  
  Audio519660$16(Audio519660 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    this.this$0.showTrackInfo(this.val$item, paramStreamMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is dropped
    // without changing state.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
