package org.lorvetra.andy.shortcutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Data string has the form "package:<id>"; the part after the colon is the package id.
        String packageId = intent.getDataString().split(":")[1];
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            try {
                // Only user apps are listed; a list first built by this broadcast already holds the
                // package, so any entry is dropped before adding.
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageId, PackageManager.GET_META_DATA);
                LocalPackageManager.getInstance(context).removePackage(packageId);
                if (LocalPackageManager.isUserApplication(appInfo)) {
                    LocalPackageManager.getInstance(context).addPackage(new LocalApplicationInfo(context, appInfo));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(Shortcutter.TAG, String.format("Package %s not found on system.", packageId));
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            LocalPackageManager.getInstance(context).removePackage(packageId);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // A replaced package is dropped and rebuilt so its label and icon hash reflect the new
            // version, if it is a user app. If the lookup fails, the old entry stays removed.
            try {
                LocalPackageManager.getInstance(context).removePackage(packageId);
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageId, PackageManager.GET_META_DATA);
                if (LocalPackageManager.isUserApplication(appInfo)) {
                    LocalPackageManager.getInstance(context).addPackage(new LocalApplicationInfo(context, appInfo));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(Shortcutter.TAG, String.format("Package %s not found on system.", packageId));
            }
        }
    }
}
