package dk.dravavia.swanmobile.application;

import android.app.Application;

import dk.dravavia.swanmobile.util.NotificationCompat;
import dk.dravavia.swanmobile.util.lifecycle.LifecycleCallback;

public class App extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Created only for its side effects; the instance is not kept.
    new NotificationCompat(this);
    // Registered once here so every activity's lifecycle events reach the callback.
    registerActivityLifecycleCallbacks(new LifecycleCallback());
  }
}
