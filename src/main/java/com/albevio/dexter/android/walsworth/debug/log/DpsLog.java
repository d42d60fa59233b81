/*
 * Static logging facade that forwards to android.util.Log under the tag of a DpsLogCategory. Every
 * method first checks the category's isEnabled() flag, so a disabled category drops the call;
 * enabled calls format the message with createFormattedString before logging. Debug (d) and
 * verbose (v) calls produce no output even for enabled categories. An UnknownHostException is
 * wrapped in DpsUnknownHostException before it is logged, and toast both writes a warning and
 * shows the text through ChromeToast.
 */
package com.albevio.dexter.android.walsworth.debug.log;

import android.util.Log;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeToast;
import com.albevio.dexter.android.walsworth.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Debugging logging for DPS. Provides basic log statement operations.
 * This class also provides formatting for the logs.
 */
@SuppressWarnings("ucd")
public final class DpsLog {

    /**
     * Like the other d overloads and v, this accepts its arguments and discards them; only the
     * caller's work to build them costs anything.
     */
    public static void d(DpsLogCategory category, String message, Object... extras)
    {

        if (category.isEnabled())
        {
            // debug output is disabled
        }
    }

    public static void d(DpsLogCategory category, Throwable thrown, String message, Object... extras)
    {

        if (category.isEnabled())
        {
            // debug output is disabled
        }
    }

    public static void d(DpsLogCategory category, Throwable thrown)
    {
        if (category.isEnabled())
        {
            // debug output is disabled
        }
    }

    /**
     * Handled if no thrown Exception is passed.
     */
    public static void i(DpsLogCategory category, String message, Object... extras)
    {

        if (category.isEnabled())
        {
            Log.i(category.getTag(), createFormattedString(message, extras));
        }
    }

    public static void e(DpsLogCategory category, Throwable thrown, String message, Object... extras)
    {
        if (category.isEnabled())
        {
            // android.util.Log omits the stack trace of a throwable whose cause chain contains an
            // UnknownHostException. DpsUnknownHostException reports no cause and prints the
            // wrapped trace, so the network failure's trace still reaches the log.
            if (thrown instanceof UnknownHostException)
            {
                Log.e(category.getTag(), createFormattedString(message, extras),
                    new DpsUnknownHostException((UnknownHostException)thrown));
            }
            else
            {
                Log.e(category.getTag(), createFormattedString(message, extras), thrown);
            }
        }
    }

    public static void e(DpsLogCategory category, String message, Object... extras)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), createFormattedString(message, extras));
        }
    }

    public static void e(DpsLogCategory category, Throwable thrown)
    {
        if (category.isEnabled())
        {
            if (thrown instanceof UnknownHostException)
            {
                // android.util.Log.e has no overload that takes only a tag and a throwable, so an
                // empty message is passed along with the throwable.
                Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException)thrown));
            }
            else
            {
                Log.e(category.getTag(), "", thrown);
            }
        }
    }

    public static void w(DpsLogCategory category, String message, Object... extras)
    {
        if (category.isEnabled())
        {
            Log.w(category.getTag(), createFormattedString(message, extras));
        }
    }

    public static void w(DpsLogCategory category, Throwable thrown, String message, Object... extras)
    {
        if (category.isEnabled())
        {
            if (thrown instanceof UnknownHostException)
            {
                Log.w(category.getTag(), createFormattedString(message, extras),
                    new DpsUnknownHostException((UnknownHostException)thrown));
            }
            else
            {
                Log.w(category.getTag(), createFormattedString(message, extras), thrown);
            }
        }
    }

    public static void w(DpsLogCategory category, Throwable thrown)
    {
        if (category.isEnabled())
        {
            if (thrown instanceof UnknownHostException)
            {
                // Log.w and Log.wtf do accept a tag and a throwable alone, so no message is
                // supplied here.
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException)thrown));
            }
            else
            {
                Log.w(category.getTag(), thrown);
            }
        }
    }

    public static void wtf(DpsLogCategory category, String message, Object... extras)
    {
        if (category.isEnabled())
        {
            Log.wtf(category.getTag(), createFormattedString(message, extras));
        }
    }

    public static void wtf(DpsLogCategory category, Throwable thrown, String message, Object... extras)
    {
        if (category.isEnabled())
        {
            if (thrown instanceof UnknownHostException)
            {
                Log.wtf(category.getTag(), createFormattedString(message, extras),
                    new DpsUnknownHostException((UnknownHostException)thrown));
            }
            else
            {
                Log.wtf(category.getTag(), createFormattedString(message, extras), thrown);
            }
        }
    }

    public static void wtf(DpsLogCategory category, Throwable thrown)
    {
        if (category.isEnabled())
        {
            if (thrown instanceof UnknownHostException)
            {
                Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException)thrown));
            }
            else
            {
                Log.wtf(category.getTag(), thrown);
            }
        }
    }

    public static void v(DpsLogCategory category, String message, Object... extras)
    {
        if (category.isEnabled())
        {
            // verbose output is disabled
        }
    }

    /**
     * Logs the message as a warning and shows it in a toast.
     */
    public static void toast(DpsLogCategory category, ChromeCustomization cc, String message, Object... extras)
    {

        // Unlike the other methods, this one accepts a null category, which simply skips logging.
        if (category != null && category.isEnabled()) {
            String stringToLog = null;
            if(message != null) {
                stringToLog = createFormattedString(message, extras);
            }
            // The warning and the toast need formatted text. A null message skips both.
            if(stringToLog != null) {
                Log.w(category.getTag(), stringToLog);
                // The toast shows the same formatted string that was written to the warning log,
                // including the exception text if formatting failed.
                ChromeToast.show(MainApplication.getAppContext(), stringToLog, 1, cc);
            }
        }
    }

    /**
     * Formats the supplied string and arguments with <code>String.format</code> in the US locale.
     *
     * @param format
     * @param extras
     * @return the formatted string, or the text of the exception if formatting failed.
     */
    private static String createFormattedString(final String format, final Object... extras)
    {
        String s;
        try {
            // Locale.US fixes number formatting, so "%.1f" with 2.5 yields "2.5" on every device.
            // Any exception is turned into its toString() text, so a logging call never throws
            // because of formatting. Examples are an IllegalFormatException from a mismatched
            // argument or a bare '%' in the message, and a NullPointerException from a null
            // format.
            s = String.format(Locale.US, format, extras);
        } catch (final Exception e){
            s = e.toString();
        }

        return s;
    }

    private DpsLog()
    {
        // Don't Provide Default Construction
    }

    public static String getName(Entity<?> entity)
    {
        // Falls back to the entity id when the entity has no name.
        return entity.getName() != null ? entity.getName() : entity.getEntityId();
    }

}
