package dk.dravavia.swanmobile.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import dk.dravavia.swanmobile.R;

import java.util.Locale;

/**
 * The settings screen, and the values built from the settings that several classes share.
 */
public class Settings extends AppCompatActivity {

    /**
     * Off and on times in milliseconds, starting with the delay before the first vibration.
     */
    public static final long[] VIBRATE_PATTERN = {0, 500, 500};

    /**
     * Builds the API bridge address from the server settings, e.g. http://10.0.0.5:5000/api/v1/.
     * An unset address gives the loopback default, which callers treat as "not set".
     */
    public static String getBaseUrl(Context context, SharedPreferences preferences) {
        String ip = preferences.getString(context.getString(R.string.pref_system_ip), "127.0.0.1");
        String protocol = preferences.getBoolean(context.getString(R.string.pref_ssl_communication), false)
                ? "https" : "http";
        int port = Integer.parseInt(preferences.getString(context.getString(R.string.pref_port), "5000"));
        return String.format(Locale.ENGLISH, "%1$s://%2$s:%3$d/%4$s/", protocol, ip, port, "api/v1");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Every reader parses the port as an int, so only a number is stored.
            EditTextPreference port = findPreference(getString(R.string.pref_port));
            port.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            port.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    Integer.parseInt((String) newValue);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }
}
