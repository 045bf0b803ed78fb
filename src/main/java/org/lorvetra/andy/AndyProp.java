package org.lorvetra.andy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads and sets the VirtualBox guest properties that the host shares with this guest, through
 * VirtualBox's guest tool VBoxControl, found on PATH.
 */
public class AndyProp {
    private static final String TAG = "AndyProp";
    private static final String VALUE_PREFIX = "Value: ";

    /**
     * Returns the property's value, or null when it has none.
     */
    public static String get(String name) {
        String output = guestProperty("get", name);
        // The value follows the "Value: " prefix on the first line. Any other first line,
        // including an error merged in from stderr, gives null.
        return output != null && output.startsWith(VALUE_PREFIX) ? output.substring(VALUE_PREFIX.length()) : null;
    }

    public static void set(String name, String value) {
        guestProperty("set", name, value);
    }

    /**
     * Runs one guestproperty command and returns the first line it prints, or null if it can't run.
     */
    private static String guestProperty(String... args) {
        // The command is VBoxControl --nologo guestproperty followed by args, so set(name, value)
        // builds five elements.
        String[] command = new String[args.length + 3];
        command[0] = "VBoxControl";
        command[1] = "--nologo";
        command[2] = "guestproperty";
        System.arraycopy(args, 0, command, 3, args.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Only the first line is read. Stderr is merged in at start, so an error message can
            // be that line.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            process.waitFor();
            return line;
        } catch (IOException | InterruptedException e) {
            // Both callers pass at least the verb and a name, so args[1] exists.
            Log.e(TAG, String.format("Unable to run VBoxControl guestproperty %s %s", args[0], args[1]), e);
            return null;
        }
    }
}
