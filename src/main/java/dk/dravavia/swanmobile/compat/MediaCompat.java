/*
 * Marks a MediaPlayer's audio as alarm usage on a given legacy stream, with optional enforced
 * audibility; the two-argument overload ignores a null player and never enforces.
 */
package dk.dravavia.swanmobile.compat;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

public class MediaCompat {

  public static void setAudioStream(MediaPlayer mediaPlayer, int streamType, boolean strict) {
    AudioAttributes.Builder attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setLegacyStreamType(streamType);
    if (strict) {
      attrs.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
    }
    // MediaPlayer applies these attributes only if they are set before prepare.
    mediaPlayer.setAudioAttributes(attrs.build());
  }

  public static void setAudioStream(MediaPlayer mediaPlayer, int streamType) {
    if (mediaPlayer != null) {
      setAudioStream(mediaPlayer, streamType, false);
    }
  }
}
