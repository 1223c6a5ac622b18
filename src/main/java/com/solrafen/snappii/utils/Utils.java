/*
 * Small static lookups against Android resources and the PackageManager. Each returns a fallback
 * value instead of throwing when the lookup finds nothing.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solrafen.snappii.SnappiiApplication;

public class Utils {
    /**
     * The app's string named key, or the fallback where there is none or no app yet.
     */
    public static String getLocalString(String key, String fallback) {
        Context context = SnappiiApplication.getContext();
        // getIdentifier returns 0 for an unknown name, so 0 covers both "no app context" and "no
        // such string".
        int id = context == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? fallback : context.getString(id);
    }

    public static String getApplicationName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
