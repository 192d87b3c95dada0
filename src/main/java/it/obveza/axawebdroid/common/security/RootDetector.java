/*
 * Checks for root through file presence and installed packages. isRooted looks for an su binary in
 * a list of directories and then for known root manager packages, and hasSuspiciousFiles looks for
 * files that rooting tools leave behind. Each method returns true on the first hit and false only
 * after every entry has been checked.
 */
package it.obveza.axawebdroid.common.security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Looks for signs that the device has been rooted.
 */
public class RootDetector {

    private static final String[] SU_PATHS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
            "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/", "/vendor/bin/"
    };

    private static final String[] ROOT_APPS = {
            "com.noshufou.android.su", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.thirdparty.superuser", "com.topjohnwu.magisk", "com.kingroot.kinguser"
    };

    private static final String[] SUSPICIOUS_FILES = {
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/xbin/busybox",
            "/system/bin/busybox", "/sbin/magisk", "/data/adb/magisk", "/system/xbin/daemonsu"
    };

    private final Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    /**
     * True when an su binary lies in one of Android's usual system paths, or a root manager app is
     * installed.
     */
    public boolean isRooted() {
        for (String path : SU_PATHS) {
            // Every directory ends with "/", so appending "su" gives a full path such as
            // "/system/xbin/su".
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String app : ROOT_APPS) {
            try {
                // getPackageInfo throws NameNotFoundException for a package it cannot find, so
                // reaching the return means the package was found.
                pm.getPackageInfo(app, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /**
     * True when a file known to come with rooting tools exists.
     */
    public boolean hasSuspiciousFiles() {
        for (String path : SUSPICIOUS_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
