/*
 * Writes timestamped, level-prefixed log lines to a file, echoing each to logcat. Every level
 * method sends to log4j when _ok is true and otherwise appends text to logFile.
 */
package com.miviria.ionsport.utils;

import android.util.Log;

import com.miviria.ionsport.MWApplication;
import com.miviria.ionsport.utils.consts.Consts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class M1Logger {
    private final Logger _log;
    File logFile;
    boolean _ok = false;

    private static final String TAG = "M1Logger";
    /**
     * Creates the file at _path if it does not exist yet. A creation failure is only printed, and
     * later appends retry opening it.
     */
    public M1Logger(Class clazz, String _path) {
        _log = Logger.getLogger(MWApplication.class);
        logFile = new File(_path);

        if(!logFile.exists()) {
            try{
                Log.e(TAG, "createNewFile>> " + _path);
                logFile.createNewFile();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the file in append mode on every call and closes it afterwards, so no handle is held
     * between calls. Each call adds one timestamped line plus a newline. On an IOException the
     * line is lost and only the stack trace is printed; the file size is logged either way.
     */
    private void appendText(String text)
    {
        try
        {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            text = getNow() + text;

            Log.e(TAG, text);
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if(logFile != null) {
            Log.e(TAG, "\t>> " + logFile.length());
        }
    }

    public void info(String message) {
        if(logAvailable()) {
            _log.info(message);
        } else {
            appendText("info: " + message);
        }
    }

    /**
     * The stack trace follows on the lines after the message, so one entry can span several lines.
     */
    public void info(String message, Throwable throwable) {
        if(logAvailable()) {
            _log.info(message, throwable);
        } else {
            appendText("info: " + message + "\n" + Log.getStackTraceString(throwable));
        }
    }

    public void warn(String message) {
        if(logAvailable()) {
            _log.warn(message);
        } else {
            appendText("warn: " + message);
        }
    }

    public void warn(String message, Throwable throwable) {
        if(logAvailable()) {
            _log.warn(message, throwable);
        } else {
            appendText("warn: " + message + "\n" + Log.getStackTraceString(throwable));
        }
    }

    public void error(String message) {
        if(logAvailable()) {
            _log.error(message);
        } else {
            appendText("error: " + message);
        }
    }

    public void error(String message, Throwable throwable) {
        if(logAvailable()) {
            _log.error(message, throwable);
        } else {
            appendText("error: " + message + "\n" + Log.getStackTraceString(throwable));
        }
    }

    private boolean logAvailable() {
        return _ok;
    }

    /**
     * Passes whole seconds since the epoch to Consts with format type 1, then appends a separator
     * before the level text.
     */
    private String getNow() {
        return Consts.getDateFormatWithType(System.currentTimeMillis()/1000, 1) + " -- ";
    }
}
