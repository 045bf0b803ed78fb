/*
 * Captures one installed application's package name, label and launcher icon, storing the icon as
 * PNG bytes in a protobuf ByteString along with an MD5 hex digest of a PNG encoding of that icon.
 * Both constructors end in the one taking an ApplicationInfo. That constructor loads the icon from
 * the package's own resources at extra-extra-high density, or falls back to the package manager's
 * icon. The icon is loaded and encoded twice, once for the bytes and once for the hash. The
 * setters let callers overwrite any field afterwards.
 */
package org.lorvetra.andy.shortcutter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.coremedia.iso.Hex;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LocalApplicationInfo {
    private String packageId;
    private String packageTitle;
    private ByteString packageIcon;
    private String iconMD5Hash;

    public LocalApplicationInfo(Context context, String packageId) throws PackageManager.NameNotFoundException {
        // Resolves the package with GET_META_DATA; an unknown package name throws
        // NameNotFoundException before any field is set.
        this(context, getApplicationInfo(context, packageId));
    }

    public LocalApplicationInfo(Context context, ApplicationInfo applicationInfo) {
        packageId = applicationInfo.packageName;
        packageTitle = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        packageIcon = getIconForApplication(context, applicationInfo);
        // The hash is taken from a second load and PNG encoding of the icon, not from packageIcon,
        // so the two describe the same image only when both loads return the same bitmap.
        iconMD5Hash = getApplicationIconMD5(context, applicationInfo);
    }

    private static ApplicationInfo getApplicationInfo(Context context, String packageId) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageId, PackageManager.GET_META_DATA);
    }

    private ByteString getIconForApplication(Context context, ApplicationInfo appInfo) {
        return ByteString.copyFrom(convertApplicationIconToByteArray(getApplicationIconDrawable(context, appInfo)));
    }

    private byte[] convertApplicationIconToByteArray(Drawable drawable) {
        // Requires the drawable to be a BitmapDrawable; any other drawable type fails this cast
        // with ClassCastException.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored and the full image is kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);
        return outStream.toByteArray();
    }

    private Drawable getApplicationIconDrawable(Context context, ApplicationInfo appInfo) {
        Drawable drawableForPackage;
        try {
            // CONTEXT_IGNORE_SECURITY lets this app load another package's resources;
            // createPackageContext throws NameNotFoundException if the package is gone.
            Context otherContext = context.createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
            Resources resources = otherContext.getResources();
            // Asks for the xxhdpi variant of the icon resource whatever the screen density,
            // throwing Resources.NotFoundException if no matching resource exists.
            drawableForPackage = resources.getDrawableForDensity(appInfo.icon, DisplayMetrics.DENSITY_XXHIGH);
        } catch (PackageManager.NameNotFoundException e) {
            drawableForPackage = appInfo.loadIcon(context.getPackageManager()); // Returns default
        } catch (Resources.NotFoundException e) {
            drawableForPackage = appInfo.loadIcon(context.getPackageManager()); // Returns default
        }
        return drawableForPackage;
    }

    private String getApplicationIconMD5(Context context, ApplicationInfo appInfo) {
        Drawable drawableForPackage = getApplicationIconDrawable(context, appInfo);
        Bitmap bitmap = ((BitmapDrawable)drawableForPackage).getBitmap();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);

        byte[] icon = outStream.toByteArray();
        // If the MD5 algorithm is unavailable, the empty catch leaves this value unchanged and it
        // is stored as the hash.
        String md5str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(icon);
            // The 16-byte digest becomes a 32-character hex string, which Shortcutter compares
            // with the host's upper-cased MD5.
            md5str = Hex.encodeHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return md5str;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageTitle() {
        return packageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        this.packageTitle = packageTitle;
    }

    public ByteString getPackageIcon() {
        return packageIcon;
    }

    public void setPackageIcon(ByteString packageIcon) {
        this.packageIcon = packageIcon;
    }

    public String getIconMD5Hash() {
        return iconMD5Hash;
    }

    public void setIconMD5Hash(String iconMD5Hash) {
        this.iconMD5Hash = iconMD5Hash;
    }
}
