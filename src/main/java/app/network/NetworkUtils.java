/*
 * Reads the active network from ConnectivityManager, either to return a connected flag or to log
 * the connection type and, on Wi-Fi, the signal level of each scan result.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.util.List;

public class NetworkUtils {

    /**
     * Log network signal strength for 3G. 4G and Wifi.
     *
     * @param context for network lookup.
     */
    public void logSignalStrength(Context context) {

        // Any exception, such as a SecurityException from a missing permission for these queries,
        // is swallowed and only logged.
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

            // A network that is still connecting counts here, the same test isConnected uses.
            if (activeInfo != null && activeInfo.isConnectedOrConnecting()) {
                int netType = activeInfo.getType();
                int netSubtype = activeInfo.getSubtype();
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    OTLogger.b("NWUtils", "Wifi connection ");
                    WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Scan results list nearby access points, not only the connected one, so the
                    // loop logs the level of every entry.
                    List<ScanResult> scanResults = wifiMgr != null ? wifiMgr.getScanResults() : null;
                    if (scanResults != null)
                        for (int i = 0; i < scanResults.size(); i++) {
                            OTLogger.b("scanResult", "Speed of wifi" + scanResults.get(i).level);
                        }
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    OTLogger.b("NWUtils", "GPRS/3G connection ");
                }
            } else {
                OTLogger.b("NWUtils", "No connection");
            }
        } catch (Exception ex) {
            OTLogger.b("NWUtils", "error while logging signal strength");
        }
    }

    /**
     * Check if network is present.
     *
     * @param context for network lookup.
     * @return true if network is available
     */
    public boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // A null active network means no connection. A network that is still connecting also
        // yields true, so true does not guarantee a usable connection yet.
        boolean isConnected = (activeInfo != null && activeInfo.isConnectedOrConnecting());
        OTLogger.h("NWUtils", "isConnected = " + isConnected);
        return isConnected;
    }
}
