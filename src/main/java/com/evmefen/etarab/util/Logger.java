/*
 * Sends tagged messages to logcat and to an append-only log file at ETarabConfig.getLogFilePath.
 * Each method adds the class's simple name in front and checks Log.isLoggable for its level,
 * except log, which always writes. Only e and log also write to the file, so warnings, info and
 * debug stay in logcat. getLog and clearLog read and delete that file.
 */
package com.evmefen.etarab.util;

import android.util.Log;

import com.evmefen.etarab.config.ETarabConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Logger {
    private static final String APP_TAG = "com.evmefen.eTarab";

    public static void w(Class<?> clazz, String msg) {
        w(clazz, msg, null);
    }

    public static void e(Class<?> clazz, String msg) {
        e(clazz, msg, null);
    }

    /**
     * The message is rebuilt from the simple class name and tr.getMessage(), so the file line
     * holds both. tr must not be null.
     */
    public static void e(Class<?> clazz, Throwable tr) {
        e(clazz, clazz.getSimpleName() + " : " + tr.getMessage(), tr);
    }

    /**
     * The file is written even when logcat is not loggable at ERROR.
     */
    public static void e(Class<?> clazz, String msg, Throwable tr) {
        if (Log.isLoggable(APP_TAG, Log.ERROR)) {
            Log.e(APP_TAG, clazz.getSimpleName() + " : " + msg, tr);
        }
        writeToLogFile(msg, tr);
    }

    public static void w(Class<?> clazz, String msg, Throwable tr) {
        if (Log.isLoggable(APP_TAG, Log.WARN)) {
            Log.w(APP_TAG, clazz.getSimpleName() + " : " + msg, tr);
        }
    }

    public static void i(Class<?> clazz, String msg) {
        if (Log.isLoggable(APP_TAG, Log.INFO)) {
            Log.i(APP_TAG, clazz.getSimpleName() + " : " + msg);
        }
    }

    public static void d(Class<?> clazz, String msg) {
        if (Log.isLoggable(APP_TAG, Log.DEBUG)) {
            Log.d(APP_TAG, clazz.getSimpleName() + " : " + msg);
        }
    }

    /**
     * Like d(), but logs unconditionally at INFO level and also writes to the log file.
     */
    public static void log(Class<?> clazz, String msg) {
        Log.i(APP_TAG, clazz.getSimpleName() + " : " + msg);
        // The file line uses the full class name, while logcat gets the simple name.
        writeToLogFile(clazz.getName() + " : " + msg, null);
    }

    /**
     * Returns "File not found" when the file is absent; otherwise the whole file as one string.
     */
    public static String getLog() {
        String log = "File not found";
        try {
            log = FileUtils.readAsString(new FileInputStream(ETarabConfig.getLogFilePath()));
        } catch (FileNotFoundException e) {
        }

        return log;
    }

    public static void clearLog() {
        FileUtils.removeFile(ETarabConfig.getLogFilePath());
    }

    /**
     * Each message is written after a newline. If there is a throwable, its stack trace is
     * appended after the message through a second stream to the same file. A failure to open that
     * stream is reported with w, which does not touch the file, so this cannot recurse.
     */
    private static void writeToLogFile(String msg, Throwable tr) {
        //write message
        FileUtils.appendToFile(ETarabConfig.getLogFilePath(), "\n" + msg);

        if (tr != null) {
            //write stacktrace
            PrintStream writer = null;
            try {
                writer = new PrintStream(new FileOutputStream(ETarabConfig.getLogFilePath(), true));
                tr.printStackTrace(writer);
            } catch (FileNotFoundException e) {
                w(Logger.class, "Unable append to log.");
            } finally {
                FileUtils.closeStream(writer);
            }
        }
    }
}
