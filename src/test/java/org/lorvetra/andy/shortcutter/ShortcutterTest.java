/*
 * Runs the Shortcutter service under Robolectric and talks to it as the host would, through a ZMQ
 * DEALER socket on local port 5561 and through the VirtualBox guest property read by the launch
 * thread. Each test begins with two launchable user apps installed and the cached app list reset,
 * so replies only reflect what that test installs or announces. Requests are ShortcutRequest
 * protobufs of package id and icon MD5 pairs, and replies are parsed as ShortcutReply. The launch
 * test runs VBoxControl, so it needs a VirtualBox guest with that tool on PATH.
 */
package org.lorvetra.andy.shortcutter;

import static android.content.pm.ApplicationInfo.FLAG_INSTALLED;
import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.protobuf.ByteString;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.AndyProp;
import org.lorvetra.andy.protobuf.Input;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

@RunWith(RobolectricTestRunner.class)
public class ShortcutterTest {
    /**
     * This test's own package; it appears among the installed apps in every reply, since it is
     * installed in the Robolectric environment.
     */
    private static final String SELF = "org.lorvetra.andy.shortcutter";
    private static final String MAIL = "com.example.mail";
    private static final String CHESS = "com.example.chess";
    private static final String GONE = "com.example.gone";
    private static final String LAUNCH_PROPERTY = "/Andy/Launch/PackageID";

    private final Application application = RuntimeEnvironment.getApplication();
    private ServiceController<Shortcutter> service;
    private ZContext zmqContext;
    private ZMQ.Socket host;

    @Before
    public void startService() throws Exception {
        // The app list is a process-wide singleton that outlives a test: start from none.
        Field instance = LocalPackageManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        // Setting the static field to null drops the singleton, so the next use builds a fresh
        // list from the package manager.
        instance.set(null, null);
        ShortcutterHost.installApp(MAIL, "Mail", 0x3366CC, FLAG_INSTALLED, true);
        ShortcutterHost.installApp(CHESS, "Chess", 0x33CC66, FLAG_INSTALLED, true);
        // Installing before the service starts matters: the service's list is built from whatever
        // is installed when it first needs it.
        service = Robolectric.buildService(Shortcutter.class).create().startCommand(0, 1);
        zmqContext = new ZContext();
        // A DEALER socket sends each request as a single frame and receives only the reply's data
        // frame, which is what sync and the raw send below rely on.
        host = zmqContext.createSocket(SocketType.DEALER);
        // Without a timeout a missing reply would block forever; with it, recv returns null and
        // the test fails on assertNotNull.
        host.setReceiveTimeOut(5000);
        host.connect("tcp://localhost:5561");
    }

    @After
    public void stopService() throws Exception {
        zmqContext.close();
        if (service != null) {
            service.destroy();
        }
    }

    /** Sends a ShortcutRequest of id, MD5 pairs and returns the reply. */
    private Input.ShortcutReply sync(String... idsAndMd5s) throws Exception {
        Input.ShortcutRequest.Builder request = Input.ShortcutRequest.newBuilder();
        // Arguments are read two at a time as id then MD5, so sync() with none sends an empty
        // request that still gets the full installed list.
        for (int i = 0; i < idsAndMd5s.length; i += 2) {
            request.addPackages(Input.ShortcutRequest.Package.newBuilder().setPackageId(idsAndMd5s[i]).setIconMd5(idsAndMd5s[i + 1]));
        }
        assertTrue(host.send(request.build().toByteArray()));
        byte[] reply = host.recv();
        assertNotNull("no reply", reply);
        return Input.ShortcutReply.parseFrom(reply);
    }

    private static Set<String> installedIds(Input.ShortcutReply reply) {
        return reply.getInstalledPackagesList().stream().map(Input.ShortcutReply.InstalledPackage::getPackageId).collect(Collectors.toSet());
    }

    private static String md5(ByteString icon) throws Exception {
        // BigInteger with signum 1 keeps the digest positive, and %032x pads leading zeros, so a
        // digest starting with zero bytes still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(icon.toByteArray())));
    }

    private void announce(String action, String packageId) {
        // The explicit component sends the broadcast straight to PackageReceiver, and idling the
        // main looper runs its onReceive before the method returns.
        application.sendBroadcast(new Intent(action, Uri.parse("package:" + packageId)).setComponent(new ComponentName(application, PackageReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersShortcutRequestAndSkipsMalformedOnes() throws Exception {
        String mailMd5 = new LocalApplicationInfo(application, MAIL).getIconMD5Hash().toLowerCase();
        // Three cases in one request: MAIL's hash matches, so nothing is sent for it; CHESS's hash
        // differs, so it comes back modified; GONE isn't installed, so it comes back removed.
        String[] request = {MAIL, mailMd5, CHESS, "0123456789abcdef0123456789abcdef", GONE, ""};

        Input.ShortcutReply reply = sync(request);
        assertEquals(Input.ShortcutReply.Type.OK, reply.getType());
        // SELF is the only installed app the request didn't name, so it is the only one listed as
        // installed.
        assertEquals(Set.of(SELF), installedIds(reply));
        assertEquals(1, reply.getModifiedPackagesCount());
        assertEquals(CHESS, reply.getModifiedPackages(0).getPackageId());
        assertEquals("Chess", reply.getModifiedPackages(0).getPackageTitle());
        assertEquals(1, reply.getRemovedPackagesCount());
        assertEquals(GONE, reply.getRemovedPackages(0).getPackageId());

        // Bytes that don't parse get no reply; the next good request is answered.
        assertTrue(host.send(new byte[] {0x0A, 0x05}));
        assertEquals(reply, sync(request));
        // After the repeated request is answered, a short wait that finds nothing shows the
        // malformed bytes produced no late reply of their own.
        host.setReceiveTimeOut(500);
        assertNull(host.recv());
    }

    @Test
    public void launchesTheAppWhoseIdTheHostLeaves() throws Exception {
        AndyProp.set(LAUNCH_PROPERTY, MAIL);
        Intent started = null;
        // Polls for up to 50 times 100 ms, about five seconds, for the launch thread to read the
        // property and start the activity.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100L);
            started = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull("nothing started", started);
        assertEquals(MAIL, started.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, started.getFlags());
        assertTrue(started.getBooleanExtra("org.lorvetra.andy.launchedFromShortcut", false));
        // The property is cleared after a launch, so the same id isn't launched again.
        assertNull(AndyProp.get(LAUNCH_PROPERTY));

        // Installed without a launcher activity, so the launch attempt fails and a toast is shown
        // instead.
        ShortcutterHost.installApp(GONE, "No launcher", 0xCC3333, FLAG_INSTALLED, false);
        AndyProp.set(LAUNCH_PROPERTY, GONE);
        String expected = "Can't launch application \"" + GONE + "\" from shortcut";
        for (int i = 0; i < 50 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100L);
            // The toast is posted to the main looper, so it has to be idled for ShadowToast to see
            // it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertNull(AndyProp.get(LAUNCH_PROPERTY));
        assertNull(shadowOf(application).getNextStartedActivity());

        // Once the service is destroyed, its launch thread stops reading the property.
        service.destroy();
        service = null;
        AndyProp.set(LAUNCH_PROPERTY, MAIL);
        // Waits long enough for a reader that was still running to have taken and cleared the
        // value.
        Thread.sleep(1500L);
        assertEquals(MAIL, AndyProp.get(LAUNCH_PROPERTY));
        // Resets the property so it doesn't carry into later runs in this guest.
        AndyProp.set(LAUNCH_PROPERTY, "");
    }

    @Test
    public void packageBroadcastsKeepTheAppListInStep() throws Exception {
        ShortcutterHost.installApp("com.example.system", "System", 0x999999, FLAG_SYSTEM | FLAG_INSTALLED, true);
        // With flags of 0 the app lacks FLAG_INSTALLED, so, like the system app above, it must be
        // left out of the list.
        ShortcutterHost.installApp("com.example.partial", "Partial", 0x666666, 0, true);
        // The first broadcast builds the list, which then already holds the app it announces; a
        // system app's update comes as added and replaced.
        announce(Intent.ACTION_PACKAGE_ADDED, MAIL);
        announce(Intent.ACTION_PACKAGE_ADDED, "com.example.system");
        announce(Intent.ACTION_PACKAGE_REPLACED, "com.example.system");
        Input.ShortcutReply first = sync();
        // Only user apps that are installed are listed, each once.
        assertEquals(Set.of(SELF, MAIL, CHESS), installedIds(first));
        // The count confirms that announcing the system app twice and MAIL after the list was
        // built added no duplicates.
        assertEquals(3, first.getInstalledPackagesCount());
        ByteString mailIcon = first.getInstalledPackagesList().stream()
                .filter(p -> p.getPackageId().equals(MAIL)).findFirst().get().getPackageIcon();

        ShortcutterHost.installApp(GONE, "New", 0xCC3333, FLAG_INSTALLED, true);
        announce(Intent.ACTION_PACKAGE_ADDED, GONE);
        assertEquals(Set.of(SELF, MAIL, CHESS, GONE), installedIds(sync()));

        // The package is deleted before the broadcast, as on a device, so the receiver can't find
        // it anymore.
        shadowOf(application.getPackageManager()).deletePackage(CHESS);
        announce(Intent.ACTION_PACKAGE_REMOVED, CHESS);
        assertEquals(Set.of(SELF, MAIL, GONE), installedIds(sync()));

        // An id the package manager can't find is logged and changes nothing.
        announce(Intent.ACTION_PACKAGE_ADDED, "com.example.missing");
        assertEquals(Set.of(SELF, MAIL, GONE), installedIds(sync()));

        ShortcutterHost.installApp(MAIL, "Mail 2", 0xCC9933, FLAG_INSTALLED, true);
        announce(Intent.ACTION_PACKAGE_REPLACED, MAIL);
        // Sending MAIL with its old icon's MD5 makes the new icon differ, so MAIL comes back as
        // the first modified package with its new title.
        Input.ShortcutReply.ModifiedPackage mail = sync(MAIL, md5(mailIcon)).getModifiedPackages(0);
        assertEquals(MAIL, mail.getPackageId());
        assertEquals("Mail 2", mail.getPackageTitle());
        assertNotEquals(mailIcon, mail.getPackageIcon());
    }
}
