/* Stand-in for the SingSound speech-scoring SDK (com.xs.util): the error log it keeps, to logcat
 * and/or to "<tag>.log" in the log directory. */
package com.xs.util;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class LocalLog {
    private static String tag = "LocalLog", errorTag = "LocalLog", logDir;
    private static boolean toConsole, toFile;

    public static void setTag(String value) {
        tag = value;
    }

    public static void setErrorTag(String value) {
        errorTag = value;
    }

    public static void setOutput(boolean console, boolean file) {
        toConsole = console;
        toFile = file;
    }

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static synchronized void write(String source, String text) {
        if (toConsole) Log.e(errorTag, source + ": " + text);
        if (!toFile || logDir == null) return;
        try (FileWriter writer = new FileWriter(logDir + "/" + tag + ".log", true)) {
            writer.write(System.currentTimeMillis() + " " + source + ": " + text + "\n");
        } catch (IOException e) {
            Log.e(errorTag, "log write failed", e);
        }
    }
}
