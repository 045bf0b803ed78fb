package org.lorvetra.andy.shortcutter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: Robolectric plays the Android device. Installs the user apps named by -Dapps=ID:Title,...
 * starts Shortcutter as Android does and keeps the main looper turning until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutterHost {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        // The default "" splits to one empty element, which the check below skips.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (!app.isEmpty()) {
                // The limit of 2 lets a title hold colons: "a.b:My:App" gives title "My:App". With
                // no colon the title is the id.
                String[] idAndTitle = app.split(":", 2);
                // The id's hash gives each app a stable icon colour. Only its low 24 bits show.
                installApp(idAndTitle[0], idAndTitle[idAndTitle.length - 1], idAndTitle[0].hashCode(), ApplicationInfo.FLAG_INSTALLED, true);
            }
        }
        Robolectric.buildService(Shortcutter.class).create().startCommand(0, 1);
        // Runs until the process is stopped. Each pass runs work posted to the main looper, such
        // as broadcasts and toasts.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100L);
        }
    }

    /**
     * Installs (or reinstalls) an app as a device would hold it: the given flags, a solid bitmap
     * icon in the given colour and, when launchable, a launcher activity.
     */
    static void installApp(String packageId, String title, int colour, int flags, boolean launchable) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageId;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageId;
        packageInfo.applicationInfo.nonLocalizedLabel = title;
        packageManager.installPackage(packageInfo);
        // Set after installing, which would add FLAG_INSTALLED.
        packageManager.getInternalMutablePackageInfo(packageId).applicationInfo.flags = flags;
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The alpha is forced opaque: 0x3366CC becomes 0xFF3366CC.
        icon.eraseColor(0xFF000000 | colour);
        packageManager.setUnbadgedApplicationIcon(packageId, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
        if (launchable) {
            ComponentName activity = new ComponentName(packageId, packageId + ".MainActivity");
            // The MAIN/LAUNCHER filter is what makes the app launchable.
            packageManager.addActivityIfNotPresent(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(activity, filter);
        }
    }
}
