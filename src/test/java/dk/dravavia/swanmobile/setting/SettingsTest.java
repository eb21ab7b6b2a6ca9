/*
 * Robolectric tests of the Settings screen, driven through its preference dialogs the way a user
 * works them. One test changes the port and own phone and checks that registration follows to a
 * second stub server under the new number. It also checks that the open Info page shows the new
 * values, and that a non-numeric port is refused. The other test checks that the screen holds
 * exactly the expected keys, each with the default and type the code reads. It also checks that
 * the volume seek bar stores an int.
 */
package dk.dravavia.swanmobile.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;
import dk.dravavia.swanmobile.util.ui.SeekBarPreference;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = TestSupport.context();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void newServerPortAndOwnPhoneFromTheScreenReachRegistrationAndInfoPage() throws Exception {
        TestSupport.device();
        // Cleared so the activity registers on start and the first server records the token.
        SwanMobilePresenter.setHasApiBridgeRegistered(false);
        ApiBridgeServer first = TestSupport.server();
        // Started with 0 and asked for its port afterwards, so the test never hard-codes a port.
        ApiBridgeServer second = ApiBridgeServer.start(0);
        // The finally block stops both servers even when an assertion fails.
        try {
            preferences.edit().putString(context.getString(R.string.pref_token_id), "token-1").commit();
            SwanMobileActivity main = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();
            ((TabLayout) main.findViewById(R.id.mainTabLayout)).getTabAt(3).select();
            // Registration reaches the first server with "token-1" under the own phone before any
            // setting changes.
            TestSupport.await(() -> "token-1".equals(first.token(TestSupport.OWN_PHONE)));

            PreferenceFragmentCompat screen = openScreen();
            // Pointing the port at the second server must make the app register there again. The
            // Info page, still open, shows the new port.
            edit(screen, R.string.pref_port, String.valueOf(second.getPort()));
            TestSupport.await(() -> "token-1".equals(second.token(TestSupport.OWN_PHONE)));
            assertEquals(String.valueOf(second.getPort()), text(main, R.id.info_ip_port));

            // A new own phone re-registers with the second server under that number.
            edit(screen, R.string.pref_own_phone, "4587654321");
            TestSupport.await(() -> "token-1".equals(second.token("4587654321")));
            assertEquals("4587654321", text(main, R.id.info_uid));

            // A port that is not a number is refused: the stored port stays and the app still starts.
            assertEquals(InputType.TYPE_CLASS_NUMBER, edit(screen, R.string.pref_port, "50o1"));
            assertEquals(String.valueOf(second.getPort()), preferences.getString(key(R.string.pref_port), null));
            Robolectric.buildActivity(SwanMobileActivity.class).setup();
        } finally {
            first.stop();
            second.stop();
        }
    }

    @Test
    public void screenHoldsEveryUserPreferenceWithTheTypeAndDefaultTheCodeReads() {
        // key -> the default the code reads (String, Boolean or Integer, as the code reads it)
        Map<String, Object> expected = new HashMap<>();
        expected.put(key(R.string.pref_system_ip), "127.0.0.1");
        expected.put(key(R.string.pref_port), "5000");
        expected.put(key(R.string.pref_own_phone), "");
        expected.put(key(R.string.pref_ssl_communication), false);
        expected.put(key(R.string.pref_auto_start), true);
        expected.put(key(R.string.pref_auto_activation), true);
        expected.put(key(R.string.pref_alarm_sound), true);
        expected.put(key(R.string.pref_vibrate), true);
        expected.put(key(R.string.pref_volume), 100);
        expected.put(key(R.string.pref_show_as_emergency), false);
        expected.put(key(R.string.pref_enable_notifications), true);
        expected.put(key(R.string.pref_alt_style_notifications), false);
        expected.put(key(R.string.pref_enable_register), true);
        expected.put(key(R.string.pref_auto_signout_groups), false);
        expected.put(key(R.string.pref_show_empty_uid_dialog), false);

        PreferenceFragmentCompat screen = openScreen();
        PreferenceScreen root = screen.getPreferenceScreen();
        // An equal count, together with every key being found in the map, ties the screen's rows
        // to the expected set.
        assertEquals(expected.size(), root.getPreferenceCount());
        int volumeRow = -1;
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference preference = root.getPreference(i);
            Object shown = expected.get(preference.getKey());
            assertNotNull("not read by the code: " + preference.getKey(), shown);
            // The type of the expected value picks the check: String means EditTextPreference
            // text, Boolean means a TwoStatePreference's checked state. Anything else must be the
            // SeekBarPreference, whose row index is kept for later.
            if (shown instanceof String) {
                assertEquals(preference.getKey(), shown, ((EditTextPreference) preference).getText());
            } else if (shown instanceof Boolean) {
                assertEquals(preference.getKey(), shown, ((TwoStatePreference) preference).isChecked());
            } else {
                assertTrue(preference instanceof SeekBarPreference);
                volumeRow = i;
            }
        }

        // The volume row shows the default and stores the user's choice as the int the code reads.
        RecyclerView list = screen.getListView();
        // Scrolling binds the volume row, so that its view holder exists before the seek bar is
        // read.
        list.scrollToPosition(volumeRow);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = list.findViewHolderForAdapterPosition(volumeRow).itemView.findViewById(R.id.seekbar);
        assertEquals(100, seekBar.getProgress());
        seekBar.setProgress(40);
        // The value is stored through the listener's onStopTrackingTouch, the way it happens at
        // the end of a drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Read back with getInt, so the value must be stored as an int 40, not a string.
        assertEquals(40, preferences.getInt(key(R.string.pref_volume), 100));
    }

    private PreferenceFragmentCompat openScreen() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference fragment sits in the activity's content container, android.R.id.content.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Types a value into a text preference's dialog and confirms it, as a user does; gives the field's input type. */
    private int edit(PreferenceFragmentCompat screen, int keyId, String value) {
        screen.findPreference(key(keyId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference dialog is added to the parent fragment manager under androidx's fixed
        // dialog tag.
        DialogFragment dialogFragment = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        Dialog dialog = dialogFragment.getDialog();
        // androidx's EditTextPreference dialog holds its field under android.R.id.edit.
        EditText field = dialog.findViewById(android.R.id.edit);
        field.setText(value);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the preference change listeners run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return field.getInputType();
    }

    private String key(int id) {
        // Preference keys are string resources, so the key is simply the resolved string.
        return context.getString(id);
    }

    private static String text(SwanMobileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
