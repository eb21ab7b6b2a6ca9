/*
 * Checks the main activity's layout and navigation. It opens on the status page with the status
 * change button shown and has four tabs. These tabs map in order to the Status, Groups, History
 * alarms and Info fragments. Selecting a tab makes only that tab's fragment visible, and the
 * settings menu item starts Settings.
 */
package dk.dravavia.swanmobile.application;

import android.content.Intent;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.alarm.history.HistoryAlarmsFragment;
import dk.dravavia.swanmobile.group.GroupsFragment;
import dk.dravavia.swanmobile.info.InfoFragment;
import dk.dravavia.swanmobile.setting.Settings;
import dk.dravavia.swanmobile.status.StatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwanMobileActivityTest {

    @Test
    public void startsOnStatusPageTabsSwitchPagesAndMenuOpensSettings() {
        TestSupport.device();
        ActivityController<SwanMobileActivity> controller =
                Robolectric.buildActivity(SwanMobileActivity.class).setup();
        SwanMobileActivity activity = controller.get();
        // Runs pending main-thread work so the first page is attached before its button is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.statusChangeBtn));
        assertTrue(activity.findViewById(R.id.statusChangeBtn).isShown());

        TabLayout tabs = activity.findViewById(R.id.mainTabLayout);
        assertEquals(4, tabs.getTabCount());
        Class<?>[] pages = {StatusFragment.class, GroupsFragment.class, HistoryAlarmsFragment.class, InfoFragment.class};
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                // Each attached fragment must be visible exactly when its class is the page for
                // the selected tab.
                assertEquals(page.getClass() == pages[i], page.isVisible());
            }
        }
        assertTrue(activity.findViewById(R.id.statusChangeBtn).isShown());

        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        // The activity is torn down at the end of the test.
        controller.pause().stop().destroy();
    }
}
