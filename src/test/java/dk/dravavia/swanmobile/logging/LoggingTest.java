/*
 * Robolectric tests of logging: the settings dialog on the Info page, the per-day file in the logs
 * folder under the external files directory, mailing that file through a FileProvider, and the
 * clean-up of old and oversized files. Logger keeps its state in statics, so resetLogger clears
 * them before and after each test. Changing the server IP preference makes InfoPresenter log the
 * new address. The tests use that line to probe whether, and where, the app writes log lines.
 */
package dk.dravavia.swanmobile.logging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.info.InfoFragment;
import dk.dravavia.swanmobile.logdialog.LogSettingsDialogFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Day files are named this date plus "_" plus the file name, for example TODAY + "_ward.txt".
     */
    private static final String TODAY = LogFile.DATE_FORMAT.format(new Date());
    private final Context context = TestSupport.context();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private final File logs = new File(context.getExternalFilesDir(null), LogFile.LOG_FOLDER);
    private SwanMobileActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears Logger's statics before the test as well as after it.
        resetLogger();
        TestSupport.device();
        // The default log file name is built from the server IP and own phone, so it reads
        // "localhost_" + OWN_PHONE + ".txt".
        preferences.edit().putString(context.getString(R.string.pref_system_ip), "localhost")
                .putString(context.getString(R.string.pref_own_phone), TestSupport.OWN_PHONE).commit();
    }

    /** Logger keeps its set-up in statics for the process: each test starts it afresh and leaves it off. */
    @After
    public void resetLogger() throws Exception {
        // Reflection by name: if any of these fields is renamed in Logger, getDeclaredField throws
        // NoSuchFieldException. logEnabled is set to FALSE and the others to null.
        for (String name : new String[]{"sysLogPrefKey", "logFile", "filename", "logEnabled"}) {
            Field field = Logger.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("logEnabled") ? Boolean.FALSE : null);
        }
    }

    @Test
    public void dialogTurnsLoggingOnTheDaysFileFillsAndIsMailedThroughTheFileProvider() throws Exception {
        start();
        LogSettingsDialogFragment dialog = openDialog();
        assertEquals("localhost_" + TestSupport.OWN_PHONE + ".txt", field(dialog, R.id.tvFilename).getText().toString());
        assertFalse(((CheckBox) dialog.getView().findViewById(R.id.logcheckBox)).isChecked());
        field(dialog, R.id.tvEmail).setText("nurse@care.example");
        dialog.getView().findViewById(R.id.logcheckBox).performClick();
        // OK closes the dialog, so getDialog returns null, and stores both the logging flag and
        // the email address.
        dialog.getView().findViewById(R.id.imgLogOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());
        assertTrue(preferences.getBoolean(context.getString(R.string.pref_system_log), false));
        assertEquals("nurse@care.example", preferences.getString(context.getString(R.string.pref_email_log), ""));

        // Whatever the app logs now goes to the day's file.
        preferences.edit().putString(context.getString(R.string.pref_system_ip), "bridge.example").commit();
        File day = new File(logs, TODAY + "_localhost_" + TestSupport.OWN_PHONE + ".txt");
        // Polls the file until the IP change's log line appears, because it is written
        // asynchronously.
        TestSupport.await(() -> read(day).contains("INFO/InfoPresenter: Server IP address: bridge.example"));

        dialog = openDialog();
        dialog.getView().findViewById(R.id.btnEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"nurse@care.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dk.dravavia.swanmobile.push.provider", attachment.getAuthority());
        assertEquals("/logs/" + day.getName(), attachment.getPath());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The confirmation Snackbar may queue behind another one, hence the timed wait.
        awaitSnackbar(context.getString(R.string.email_send));

        // Turning logging off empties the file and nothing more is written.
        dialog = openDialog();
        // A second click unticks the checkbox, and OK stores the flag as false.
        dialog.getView().findViewById(R.id.logcheckBox).performClick();
        dialog.getView().findViewById(R.id.imgLogOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.getBoolean(context.getString(R.string.pref_system_log), true));
        preferences.edit().putString(context.getString(R.string.pref_system_ip), "other.example").commit();
        // Gives any asynchronous write time to land before checking that the file has stayed
        // empty.
        Thread.sleep(200);
        assertEquals("", read(day));
    }

    @Test
    public void dialogRefusesMissingFileNameAndBadAddressAndReportsAMissingLog() {
        start();
        LogSettingsDialogFragment dialog = openDialog();
        // The error texts are searched from the dialog window's decor view, not the activity's.
        View root = dialog.getDialog().getWindow().getDecorView();
        // With an empty file name, OK shows the missing-file-name error, keeps the dialog open and
        // writes no file-name preference.
        field(dialog, R.id.tvFilename).setText("");
        dialog.getView().findViewById(R.id.logcheckBox).performClick();
        dialog.getView().findViewById(R.id.imgLogOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(root, context.getString(R.string.filename_missing)));
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(preferences.contains(context.getString(R.string.pref_filename_log)));

        // An address without a domain shows the email error and leaves the dialog open.
        field(dialog, R.id.tvEmail).setText("nurse@");
        dialog.getView().findViewById(R.id.btnEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(root, context.getString(R.string.email_missing)));
        assertTrue(dialog.getDialog().isShowing());

        // A valid address, but logging never wrote a file.
        field(dialog, R.id.tvEmail).setText("nurse@care.example");
        dialog.getView().findViewById(R.id.btnEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging was never turned on in this test, so no day file exists. Sending starts no
        // activity and reports an email error instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        awaitSnackbar(context.getString(R.string.email_error));
    }

    @Test
    public void dayFileIsClearedPastItsCapAndTheStartDeletesLogsOlderThanSevenDays() throws Exception {
        // Logging is on with the file name "ward.txt" before the app starts, so startup creates
        // the day file.
        preferences.edit().putBoolean(context.getString(R.string.pref_system_log), true)
                .putString(context.getString(R.string.pref_filename_log), "ward.txt").commit();
        assertTrue(logs.mkdirs() || logs.isDirectory());
        // Files dated 7, 8 and 30 days back fall on either side of the seven-day limit: the 7-day
        // file is kept and the other two are deleted.
        File weekOld = new File(logs, daysAgo(7) + "_ward.txt");
        File older = new File(logs, daysAgo(8) + "_ward.txt");
        File oldest = new File(logs, daysAgo(30) + "_ward.txt");
        for (File file : new File[]{weekOld, older, oldest}) {
            assertTrue(file.createNewFile());
        }
        start();
        File day = new File(logs, TODAY + "_ward.txt");
        assertTrue(day.exists());

        Intent cleanup = TestSupport.startedService(LogIntentService.class);
        // Calls onHandleIntent directly on the intent the app started, so the clean-up runs
        // synchronously before the asserts.
        Robolectric.buildIntentService(LogIntentService.class, cleanup).create().get().onHandleIntent(cleanup);
        assertTrue(day.exists());
        assertTrue(weekOld.exists());
        assertFalse(older.exists());
        assertFalse(oldest.exists());

        try (RandomAccessFile file = new RandomAccessFile(day, "rw")) {
            // Grows the day file to 10240001 bytes, past its cap. The next log write must clear
            // it, so the file ends up under 1000 bytes and holding the new line.
            file.setLength(10240001);
        }
        preferences.edit().putString(context.getString(R.string.pref_system_ip), "bridge.example").commit();
        TestSupport.await(() -> day.length() < 1000 && read(day).contains("Server IP address: bridge.example"));
    }

    private void start() {
        activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LogSettingsDialogFragment openDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_action_logging);
        shadowOf(Looper.getMainLooper()).idle();
        InfoFragment info = (InfoFragment) activity.getSupportFragmentManager().findFragmentByTag("info");
        // The dialog is a child fragment of the Info fragment, tagged "fragment_logging".
        return (LogSettingsDialogFragment) info.getChildFragmentManager().findFragmentByTag("fragment_logging");
    }

    private static TextView field(LogSettingsDialogFragment dialog, int id) {
        return dialog.getView().findViewById(id);
    }

    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add adjusts the year too, so going back across 1 January still yields the
        // correct date.
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return LogFile.DATE_FORMAT.format(calendar.getTime());
    }

    private static String read(File file) {
        try {
            // A missing file reads as "" just as an emptied one does. Any IOException also gives
            // "", so awaits keep polling.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** A Snackbar waits its turn behind one already shown (e.g. the registration's): time passes until it shows. */
    private void awaitSnackbar(String text) {
        TestSupport.await(() -> {
            // Each poll moves the main looper clock on by 500 ms so that Snackbar timers can run
            // out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return findText(activity.getWindow().getDecorView(), text) != null;
        });
    }

    private static TextView findText(View view, String text) {
        // A depth-first search that returns the first TextView whose text matches; contentEquals
        // compares the CharSequence contents.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
