package dk.dravavia.swanmobile.application;

import android.content.Intent;
import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.setting.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.statusChangeBtn));
        assertTrue(activity.findViewById(R.id.statusChangeBtn).isShown());

        TabLayout tabs = activity.findViewById(R.id.mainTabLayout);
        assertEquals(4, tabs.getTabCount());
        tabs.getTabAt(2).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.alarmsRv).isShown());
        assertFalse(activity.findViewById(R.id.statusChangeBtn).isShown());
        tabs.getTabAt(3).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.info_uid).isShown());
        assertFalse(activity.findViewById(R.id.alarmsRv).isShown());

        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
