/*
 * Wraps android.util.Log with one tag per class; Galnofen's instance uses the tag "Galnofen",
 * which IapTestBase.events filters on.
 */
package galnofen.android.util;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the simple name of the class that logs.
 */
public class Logger
{
    private String tag;

    public Logger(Class<?> type)
    {
        this.tag = type.getSimpleName();
    }

    public void i(String message)
    {
        Log.i(tag, message);
    }

    public void d(String format, Object... args)
    {
        // The message is a String.format pattern, so a literal % must be written as %% or passed
        // in as an argument.
        Log.d(tag, String.format(format, args));
    }

    public void w(Throwable throwable)
    {
        Log.w(tag, throwable);
    }
}
