/*
 * Static helpers that read device and app details: version name, battery fraction, Wi-Fi SSID,
 * operator name, first IPv4 address and a readable device name. Each method works on its own and
 * keeps no state.
 */
package dk.dravavia.swanmobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Misc {

    private static final String TAG = Misc.class.getSimpleName();

    /**
     * Returns the version name; if the package lookup fails, it logs the error and returns the
     * package name instead.
     */
    public static String getAppVersionName(Context context) {
        String packageName = "N/A";

        try {
            packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version name retrieval fail", e);
        }

        return packageName;
    }

    public static float getBatteryLevel(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Gives a fraction, not a percent: level 45 with scale 100 gives 0.45. A missing extra is
        // read as -1.
        return ((float)level / (float)scale);
    }

    @SuppressWarnings("deprecation")
    public static String getSSID(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only the Wi-Fi network is checked; when it is not connected, the result is an empty
        // string.
        if(networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getSSID();
        }

        else return "";
    }

    public static String getMobileOperator(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address whose text has no colon, which rules out IPv6.
     */
    public static String getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (isIPv4) return sAddr;
                    }
                }
            }
        } catch (Exception ignored) { } // eat exceptions, fall back to the default address
        return "0.0.0.0";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. Manufacturer "zeta" with model "zeta one" gives "Zeta
        // One"; with model "Q7" it gives "Zeta Q7".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases the first letter of the string and the first letter after each whitespace. A
     * pending capital skips over non-letters, so "x 1abc" becomes "X 1Abc". Null or empty input
     * comes back unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }
}
