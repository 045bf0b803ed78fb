package org.lorvetra.andy.zmqbaseservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Service that answers ZMQ peers on a worker thread. The socket comes from createSocket() and is
 * bound to the endpoint given by the service's "endpoint" meta-data in the manifest. Each message
 * (peer identity, then data) goes to onReceive; when hasDataToSend(), getDataToSend() is sent back
 * to the same peer.
 */
public abstract class ZmqRepService extends Service {
    private static final String ENDPOINT = "endpoint";
    /** How often the worker wakes from a receive to see whether the service was destroyed. */
    private static final int RECEIVE_TIMEOUT_MS = 200;

    private final String name;
    private final String tag;
    private Thread worker;
    /**
     * Volatile because onDestroy clears it on the main thread while the worker thread reads it.
     */
    private volatile boolean running;

    public ZmqRepService(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    protected abstract ZMQ.Socket createSocket();

    protected abstract byte[] getDataToSend();

    protected abstract boolean hasDataToSend();

    protected abstract int sendFlags();

    protected abstract void onReceive(byte[] receivedData) throws MalformedDataException;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started here rather than in onCreate, so a subclass's onCreate has set up what
        // createSocket needs first.
        if (worker == null) {
            running = true;
            worker = new Thread(this::serve, name);
            worker.start();
        }
        return START_STICKY;
    }

    private void serve() {
        final String endpoint;
        try {
            endpoint = getPackageManager().getServiceInfo(new ComponentName(this, getClass()),
                    PackageManager.GET_META_DATA).metaData.getString(ENDPOINT);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "Service not found in the manifest.", e);
            // The worker is left non-null, so a later start command doesn't try again.
            return;
        }
        final ZMQ.Socket socket = createSocket();
        // recv returns null after this timeout, so the loop rechecks running and onDestroy's join
        // isn't held by an idle socket.
        socket.setReceiveTimeOut(RECEIVE_TIMEOUT_MS);
        socket.bind(endpoint);
        Log.d(tag, String.format("Listening on %s", endpoint));
        while (running) {
            final byte[] identity = socket.recv();
            // Null means the receive timed out with no message.
            if (identity == null) {
                continue;
            }
            // The second frame of each message is the data.
            final byte[] receivedData = socket.recv();
            try {
                onReceive(receivedData);
            } catch (MalformedDataException e) {
                Log.e(tag, e.getMessage(), e);
                // A malformed message gets no reply, and the loop goes on to the next one.
                continue;
            }
            if (hasDataToSend()) {
                try {
                    // The identity frame goes first with SNDMORE so the reply reaches the same
                    // peer. If that frame fails, the data isn't sent.
                    if (!socket.send(identity, ZMQ.SNDMORE | sendFlags()) || !socket.send(getDataToSend(), sendFlags())) {
                        Log.e(tag, "Unable to send reply.");
                    }
                } catch (ZMQException e) {
                    Log.e(tag, "Unable to send reply.", e);
                }
            }
        }
        // Closed on the worker, the only thread that uses the socket.
        socket.close();
    }

    @Override
    public void onDestroy() {
        running = false;
        if (worker != null) {
            try {
                // Waits for the current receive timeout, or the current onReceive and send, to
                // finish.
                worker.join();
            } catch (InterruptedException e) {
                Log.d(tag, e.toString());
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; it can't be bound.
        return null;
    }
}
