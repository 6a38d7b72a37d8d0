/*
 * Runs logcat for this process's pid and returns its output, one line per entry, so callers get a
 * text log of this app alone.
 */
package net.norrelia.app.utils;

import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads this process's log from logcat.
 */
public class MyAppLogReader {

    public static StringBuilder getLog() {
        StringBuilder log = new StringBuilder();
        try {
            // -d makes logcat dump what it holds and exit, so readLine reaches null instead of
            // waiting for new lines.
            java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "--pid=" + Process.myPid()});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            // Lines read before the IOException stay, and the message is appended after them.
            log.append("logcat not readable: ").append(e.getMessage());
        }
        return log;
    }
}
