/*
 * Reads and writes the log settings (enabled flag, log file name, recipient email) in the default
 * shared preferences, reports network names through Misc, and sends a log file by email.
 * setContext must run first, because every other method uses the context or the preferences it
 * loads. Keys come from string resources, so Logger reads the same values, and its preference
 * listener picks up changes to the enabled flag.
 */
package dk.dravavia.swanmobile.info;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.util.Misc;

import java.io.File;

public class InfoWrapper {
    /**
     * Recipient that getEmailLog returns until an address has been saved.
     */
    private static final String DEFAULT_EMAIL = "service@vendor.example";
    private SharedPreferences preference;
    private Context context;

    public void setContext(Context context){
        this.context = context;
        preference = PreferenceManager.getDefaultSharedPreferences(context);
    }
    /*
        Get the log on preference as Boolean
     */
    public boolean getEnableLog(){
        return preference.getBoolean(context.getResources().getString(R.string.pref_system_log),
                    false);
    }

    public String getSSIDName(){
        // Removes every double quote, so a quoted SSID such as "Home" comes back as Home.
        return Misc.getSSID(context).replace("\"","");
    }

    public String getMobileOperatorName(){
        return Misc.getMobileOperator(context);
    }

    public String getOwnPhone(){
        return preference.getString(context.getResources().getString(R.string.pref_own_phone),"");
    }

    public String getSystemIp(){
        return preference.getString(context.getResources().getString(R.string.pref_system_ip),"");
    }

    /**
     * Returns an empty string when no name has been saved; Logger opens no file for an empty name.
     */
    public String getFilenameLog(){
        return preference.getString(context.getResources().getString(R.string.pref_filename_log), "");
    }

    public String getEmailLog(){
        return preference.getString(context.getResources().getString(R.string.pref_email_log), DEFAULT_EMAIL);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory value changes at once, so
     * getEnableLog sees it straight away.
     */
    public void saveSettings(boolean status){
        SharedPreferences.Editor prefEdit = preference.edit();
        prefEdit.putBoolean(context.getResources().getString(R.string.pref_system_log), status);
        prefEdit.apply();
    }

    public void saveEmail(String email){
        SharedPreferences.Editor prefEdit = preference.edit();
        prefEdit.putString(context.getResources().getString(R.string.pref_email_log), email);
        prefEdit.apply();
    }

    public void saveFilename(String filename){
        SharedPreferences.Editor prefEdit = preference.edit();
        prefEdit.putString(context.getResources().getString(R.string.pref_filename_log), filename);
        prefEdit.apply();
    }

    /* Function to send the Logfile as attachment
     ** by Email */
    public void sendEmail(File logfile){
        // Turns the file into a content URI for that provider authority; getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        Uri fileUri = FileProvider.getUriForFile
                (context, "dk.dravavia.swanmobile.push.provider", logfile);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type steers the chooser toward email apps.
        emailIntent.setType("message/rfc822");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getEmailLog()});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log from SwanMobile Push");

        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Setting ClipData lets the read-grant flag apply to the attached URI in whichever app the
        // user picks.
        emailIntent.setClipData(ClipData.newRawUri("", fileUri));
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
}
