/*
 * Vibrates through VibrationEffect on Android 8 and later and through the deprecated raw calls
 * before that, either as a waveform pattern or as one pulse at default amplitude.
 */
package dk.dravavia.swanmobile.compat;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibratorCompat {

  @SuppressWarnings("deprecation")
  public static void vibrate(Vibrator vibrator, long[] pattern, int repeat) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
    } else {
      vibrator.vibrate(pattern, repeat);
    }
  }

  @SuppressWarnings("deprecation")
  public static void vibrate(Vibrator vibrator, long milliseconds) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      vibrator.vibrate(milliseconds);
    }
  }
}
