/*
 * Immutable holder pairing an opened sound file descriptor with the URI of the same sound, filled
 * through the nested Builder; a field never set stays null.
 */
package dk.dravavia.swanmobile.alarm;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

/**
 * Model class for SoundData
 */

public class SoundData {

  private final AssetFileDescriptor soundDescriptor;
  private final Uri soundUri;

  public SoundData(Builder builder) {
    soundDescriptor = builder.soundDescriptor;
    soundUri = builder.soundUri;
  }

  public AssetFileDescriptor getSoundDescriptor() {return soundDescriptor;}

  public Uri getSoundUri() {return soundUri;}


  /**
   * Setters return the builder for chaining, and build copies the current values, so the builder
   * can be reused.
   */
  public static class Builder {

    private AssetFileDescriptor soundDescriptor;
    private Uri soundUri;

    public Builder setSoundDescriptor(AssetFileDescriptor soundDescriptor) {
      this.soundDescriptor = soundDescriptor;
      return this;
    }

    public Builder setSoundUri(Uri soundUri) {
      this.soundUri = soundUri;
      return this;
    }

    public SoundData build() {
      return new SoundData(this);
    }
  }
}
