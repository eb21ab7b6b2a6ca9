package dk.dravavia.swanmobile.util.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import dk.dravavia.swanmobile.application.SwanMobileActivity;

/**
 * Tracks whether the main screen is visible. Visible (started) is what lets the app open an
 * activity on its own on Android 10 and later, so alarms use this to pick between the alarm screen
 * and a notification.
 */
public class LifecycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Counts started instances, so a new instance starting before the old one stops is handled.
     */
    private static volatile int startedSwanMobileActivities;

    public static boolean isSwanMobileInForeground() {
        return startedSwanMobileActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof SwanMobileActivity) {
            startedSwanMobileActivities++;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof SwanMobileActivity) {
            startedSwanMobileActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
