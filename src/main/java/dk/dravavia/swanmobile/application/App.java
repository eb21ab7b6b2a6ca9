/*
 * Sets up process-wide state when the application starts: it builds the notification helper,
 * registers activity lifecycle callbacks and seeds the presenter's static registration flag from
 * the stored preference, which defaults to false.
 */
package dk.dravavia.swanmobile.application;

import android.app.Application;

import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.util.NotificationCompat;
import dk.dravavia.swanmobile.util.lifecycle.LifecycleCallback;

public class App extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    new NotificationCompat(this);
    registerActivityLifecycleCallbacks(new LifecycleCallback());
    // Every process (boot, status updates) starts knowing whether the device is registered.
    SwanMobilePresenter.setHasApiBridgeRegistered(PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(getString(R.string.pref_has_registered), false));
  }
}
