/*
 * Stand-in for i-jetty's org.mortbay.ijetty.log.AndroidLog, which no registry serves: a Jetty
 * logger that writes through android.util.Log, with the logger's name as the tag.
 */
package org.mortbay.ijetty.log;

import android.util.Log;

import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Logger;

public class AndroidLog extends AbstractLogger {

    private final String name;
    private boolean debugEnabled;

    public AndroidLog() {
        this("Jetty");
    }

    public AndroidLog(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void warn(String msg, Object... args) {
        Log.w(name, format(msg, args));
    }

    public void warn(Throwable thrown) {
        Log.w(name, thrown);
    }

    public void warn(String msg, Throwable thrown) {
        Log.w(name, msg, thrown);
    }

    public void info(String msg, Object... args) {
        Log.i(name, format(msg, args));
    }

    public void info(Throwable thrown) {
        Log.i(name, "", thrown);
    }

    public void info(String msg, Throwable thrown) {
        Log.i(name, msg, thrown);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void debug(String msg, Object... args) {
        if (debugEnabled) {
            Log.d(name, format(msg, args));
        }
    }

    public void debug(Throwable thrown) {
        debug("", thrown);
    }

    public void debug(String msg, Throwable thrown) {
        if (debugEnabled) {
            Log.d(name, msg, thrown);
        }
    }

    public void ignore(Throwable ignored) {
        debug("IGNORED", ignored);
    }

    protected Logger newLogger(String fullname) {
        AndroidLog logger = new AndroidLog(fullname);
        logger.setDebugEnabled(debugEnabled);
        return logger;
    }

    // Jetty messages mark each argument's place with {}.
    private static String format(String msg, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                text.append(' ').append(arg);
            } else {
                text.replace(at, at + 2, String.valueOf(arg));
            }
        }
        return text.toString();
    }
}
