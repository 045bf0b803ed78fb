/*
 * Holds the device's user-installed applications in one static list, which the singleton's
 * constructor fills from PackageManager and the add and remove methods then edit.
 * isUserApplication is the filter used both by the initial scan and by PackageReceiver's broadcast
 * updates.
 */
package org.lorvetra.andy.shortcutter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide cache of user-installed packages, built once on first getInstance and then kept in
 * step by PackageReceiver. The list is copy-on-write, so the service thread can read it while the
 * receiver changes it; callers share the same list.
 */
public class LocalPackageManager {
    /**
     * Static but assigned in the constructor, so it holds data only after the first getInstance
     * call.
     */
    private static List<LocalApplicationInfo> installedPackages;
    private static LocalPackageManager ourInstance;

    /**
     * Synchronized so that concurrent first calls run the scan only once; only the context passed
     * on that first call is used.
     */
    public static synchronized LocalPackageManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new LocalPackageManager(context);
        }
        return ourInstance;
    }

    private LocalPackageManager(Context context) {
        installedPackages = new CopyOnWriteArrayList<>();
        PackageManager pkgManager = context.getPackageManager();
        List<ApplicationInfo> installedApplications = pkgManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : installedApplications) {
            // Interacting only with installed by user applications.
            if (isUserApplication(app)) {
                // Each entry loads its label and encodes its icon twice here, so the first
                // getInstance does this for every user app on the calling thread.
                installedPackages.add(new LocalApplicationInfo(context, app));
            }
        }
    }

    static boolean isUserApplication(ApplicationInfo app) {
        // A package counts only when it is not a system app, is installed for the current user,
        // and is not data-only.
        return (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (app.flags & ApplicationInfo.FLAG_INSTALLED) != 0
                && (app.flags & ApplicationInfo.FLAG_IS_DATA_ONLY) == 0;
    }

    public void addPackage(LocalApplicationInfo localInfo) {
        installedPackages.add(localInfo);
    }

    public void addPackages(List<LocalApplicationInfo> localInfoList) {
        installedPackages.addAll(localInfoList);
    }

    public void removePackage(String packageId) {
        // Iterates a copy-on-write snapshot, so removing inside the loop does not throw; only the
        // first entry with a matching id is removed.
        for (LocalApplicationInfo localInfo : installedPackages) {
            if (localInfo.getPackageId().equals(packageId)) {
                installedPackages.remove(localInfo);
                break;
            }
        }
    }

    public void removePackage(LocalApplicationInfo localInfo) {
        // Matches by equals; LocalApplicationInfo shows no override of it, so only the same
        // instance is removed.
        installedPackages.remove(localInfo);
    }

    public void removePackages(List<LocalApplicationInfo> localInfoList) {
        for (LocalApplicationInfo localInfo : localInfoList) {
            removePackage(localInfo);
        }
    }

    public List<LocalApplicationInfo> getInstalledPackages() {
        // Returns the live shared list, not a copy; its iterators see the contents as they were
        // when each iterator was created.
        return installedPackages;
    }
}
