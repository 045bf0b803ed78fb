/*
 * Runs a ZeroMQ ROUTER service that answers a host's list of known packages with the differences
 * from this device's user-app cache, and also launches apps requested through a property.
 * onReceive parses each incoming ShortcutRequest into a field. getDataToSend later diffs that
 * request against LocalPackageManager, sorting apps into modified, removed and installed entries.
 * A background thread starts a LaunchAppTask every second; the task reads the package id property,
 * clears it, fires a launch intent, and shows a toast on failure.
 */
package org.lorvetra.andy.shortcutter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lorvetra.andy.AndyProp;
import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.zmqbaseservice.ZmqRepService;
import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class Shortcutter extends ZmqRepService {
    public static final String TAG = "shortcutter";

    /**
     * Property key polled for a package to launch; an unset or empty value means no launch is
     * pending.
     */
    private static final String PACKAGE_ID = "/Andy/Launch/PackageID";

    private Context context = this;
    private Thread mLaunchAppThread = new Thread() {
        @Override
        public void run() {
            // Loops until an interrupt arrives; an interrupt during execute leaves the flag set,
            // so the next sleep throws at once and the loop still ends.
            while (true) {
                new LaunchAppTask().execute();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Log.d(TAG, e.toString());
                    break;
                }
            }
        }
    };
    ZContext zmqContext;
    private Input.ShortcutRequest shortcutRequest;

    public Shortcutter() {
        super("ShortcutterService", TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        zmqContext = new ZContext();
        // Started only after the ZMQ context exists; onDestroy interrupts it before closing that
        // context.
        mLaunchAppThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLaunchAppThread.interrupt();
        zmqContext.close();
    }

    @Override
    protected ZMQ.Socket createSocket() {
        final ZMQ.Socket socket = zmqContext.createSocket(ZMQ.ROUTER);
        // ROUTER_MANDATORY makes a send to an unknown peer identity fail with an error instead of
        // being silently dropped; immediate queues messages only on completed connections.
        socket.setRouterMandatory(true);
        socket.setImmediate(true);
        return socket;
    }

    @Override
    protected byte[] getDataToSend() {
        final byte[] dataToSend;
        if (shortcutRequest != null) {
            final Input.ShortcutReply.Builder replyBuilder = Input.ShortcutReply.newBuilder();
            replyBuilder.setType(Input.ShortcutReply.Type.OK);

            final List<Input.ShortcutRequest.Package> hostPackages = shortcutRequest.getPackagesList();
            final List<LocalApplicationInfo> androidPackages = LocalPackageManager.getInstance(context).getInstalledPackages();

            // Starts as every local app; each one the host also lists is taken out below, so what
            // remains are the apps the host has not seen.
            final List<LocalApplicationInfo> newApplications = new ArrayList<>(androidPackages);

            for (Input.ShortcutRequest.Package hostPackage : hostPackages) {
                // Example: the host lists A with hash h1, and B; the device has A with hash h2,
                // and C. A is reported modified, B removed, and C stays in newApplications and is
                // reported installed.
                boolean packageWasRemoved = true;
                for (LocalApplicationInfo androidPackage : androidPackages) {
                    if (hostPackage.getPackageId().equals(androidPackage.getPackageId())) {
                        packageWasRemoved = false;
                        if (newApplications.contains(androidPackage)) {
                            newApplications.remove(androidPackage);
                        }
                        // The host hash is upper-cased and compared case-sensitively, so a match
                        // also needs the local hex digest in upper case; any mismatch resends the
                        // title and icon.
                        if (!hostPackage.getIconMd5().toUpperCase().equals(androidPackage.getIconMD5Hash())) {
                            replyBuilder.addModifiedPackages(Input.ShortcutReply.ModifiedPackage.newBuilder()
                                    .setPackageId(androidPackage.getPackageId())
                                    .setPackageTitle(androidPackage.getPackageTitle())
                                    .setPackageIcon(androidPackage.getPackageIcon()).build());
                        }
                    }
                }
                if (packageWasRemoved) {
                    replyBuilder.addRemovedPackages(Input.ShortcutReply.RemovedPackage.newBuilder().
                            setPackageId(hostPackage.getPackageId()).build());
                }
            }
            for (LocalApplicationInfo newApplication : newApplications) {
                replyBuilder.addInstalledPackages(Input.ShortcutReply.InstalledPackage.newBuilder().
                        setPackageId(newApplication.getPackageId()).
                        setPackageTitle(newApplication.getPackageTitle()).
                        setPackageIcon(newApplication.getPackageIcon()).build());
            }
            dataToSend = replyBuilder.build().toByteArray();
        } else {
            // With no request received yet, the reply is a bare OK with no package lists.
            dataToSend = Input.ShortcutReply.newBuilder().setType(Input.ShortcutReply.Type.OK).build().toByteArray();
        }
        return dataToSend;
    }

    @Override
    protected boolean hasDataToSend() {
        // onReceive sets this field and this class never clears it, so after the first request
        // every call reports data to send.
        return shortcutRequest != null;
    }

    @Override
    protected int sendFlags() {
        // DONTWAIT makes a send fail at once rather than block when the message cannot be queued.
        return ZMQ.DONTWAIT;
    }

    @Override
    protected void onReceive(byte[] receivedData) throws MalformedDataException {
        try {
            shortcutRequest = Input.ShortcutRequest.parseFrom(receivedData);
        } catch (InvalidProtocolBufferException e) {
            // Wraps parse errors so the base service sees a MalformedDataException; the previously
            // parsed request stays in the field.
            throw new MalformedDataException("Unable to build ShortcutRequest from received data.", e);
        }
    }

    /**
     * The result pairs a success flag with the package id of a failed launch, or with an empty
     * string when nothing was attempted or the launch succeeded.
     */
    private class LaunchAppTask extends AsyncTask<Void, Void, Map.Entry<Boolean, String>> {
        @Override
        protected Map.Entry<Boolean, String> doInBackground(Void... params) {
            Map.Entry<Boolean, String> exitStatus;
            String packageId = AndyProp.get(PACKAGE_ID);
            if (packageId != null && !packageId.isEmpty()) {
                // Cleared before launching, so each request is acted on at most once, even when
                // the launch fails.
                AndyProp.set(PACKAGE_ID, "");
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageId);
                if (intent != null) {
                    // NEW_TASK is required because startActivity is called from a service context
                    // rather than an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("org.lorvetra.andy.launchedFromShortcut", true);
                    Log.d(TAG, String.format("Starting %s", packageId));
                    context.startActivity(intent);
                    exitStatus = new AbstractMap.SimpleEntry<Boolean, String>(true, "");
                } else {
                    Log.e(TAG, String.format("Can't create intent for package \"%s\"", packageId));
                    exitStatus = new AbstractMap.SimpleEntry<Boolean, String>(false, packageId);
                }
            } else {
                exitStatus = new AbstractMap.SimpleEntry<Boolean, String>(false, "");
            }
            return exitStatus;
        }

        @Override
        protected void onPostExecute(final Map.Entry<Boolean, String> exitStatus) {
            // Shows the toast only when a package id was given but had no launch intent; a false
            // flag with an empty value just means nothing was pending.
            if (!exitStatus.getKey() && !exitStatus.getValue().isEmpty()) {
                Toast.makeText(context, String.format("Can't launch application \"%s\" from shortcut", exitStatus.getValue()), Toast.LENGTH_LONG).show();
            }
        }
    }
}
