/*
 * Copies each Android log call into an in-memory ring of fixed-size text chunks, and still
 * forwards the call to the system log. Each public level method first formats a timestamped line
 * through tee and put, then calls the matching Log method and returns its result. The buffer
 * exists only between enable and disable. While it is null, put drops lines without error. get
 * joins the chunks oldest first. All shared static state is guarded by the class lock.
 */
package com.elravik.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/** tee Android logging to internal buffer */
public final class LogT
{

    /**
     * With 8 chunks of 8192 characters each, the ring holds at most about 64K characters. Older
     * chunks are reused rather than reallocated.
     */
    private static final int MAX_LOG_BUFFER_ENTRIES = 8;
    private static final int MAX_LOG_BUFFER_LENGTH = 8192;
    /**
     * Longer messages are cut to 256 characters plus "...", so a stored line is at most 260
     * characters including its newline.
     */
    private static final int MAX_MSG_LENGTH = 256;
    private static final int MAX_STACK_TRACE_ENTRIES = 10;
    private static final String TAG = LogT.class.getSimpleName();
    private static List<StringBuilder> sLogEntries = null;
    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside the synchronized tee.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private LogT()
    {
        throw new RuntimeException("cannot instantiate");
    }

    public static int d(String tag, String msg)
    {
        tee('D', tag, msg);
        return Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        tee('D', tag, msg, tr);
        return Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg)
    {
        tee('I', tag, msg);
        return Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        tee('I', tag, msg, tr);
        return Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg)
    {
        tee('W', tag, msg);
        return Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        tee('W', tag, msg, tr);
        return Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg)
    {
        tee('E', tag, msg);
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        tee('E', tag, msg, tr);
        return Log.e(tag, msg, tr);
    }

    public static int wtf(String tag, String msg)
    {
        tee('F', tag, msg);
        return Log.wtf(tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr)
    {
        tee('F', tag, msg, tr);
        return Log.wtf(tag, msg, tr);
    }

    private static synchronized void tee(char level, String tag, String msg)
    {
        put(sDateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg);
    }

    private static void tee(char level, String tag, String msg, Throwable tr)
    {
        tee(level, tag, msg);
        // Only the first 10 frames are written, each as its own "^^ File#method:line" line with
        // ".java" removed. A missing file name prints as "null" through String.valueOf.
        StackTraceElement[] steList = tr.getStackTrace();
        StringBuilder sb = new StringBuilder();
        if (steList != null && steList.length > 0) {
            for (int i = 0; i < Math.min(steList.length, MAX_STACK_TRACE_ENTRIES); i++) {
                sb.setLength(0);
                sb.append("^^ ");
                sb.append(String.valueOf(steList[i].getFileName()).replace(".java", ""));
                sb.append("#");
                sb.append(steList[i].getMethodName());
                sb.append(":");
                sb.append(steList[i].getLineNumber());
                put(sb.toString());
            }
        }
    }

    /**
     * Tops the list up to 8 chunks, so calling this again keeps the text already buffered.
     */
    public static synchronized void enable()
    {
        if (sLogEntries == null) {
            sLogEntries = new LinkedList<StringBuilder>();
        }
        while (sLogEntries.size() < MAX_LOG_BUFFER_ENTRIES) {
            sLogEntries.add(new StringBuilder(MAX_LOG_BUFFER_LENGTH));
        }
    }

    public static synchronized void disable()
    {
        if (sLogEntries == null) {
            return;
        }
        sLogEntries.clear();
        sLogEntries = null;
    }

    public static synchronized boolean isEnabled()
    {
        return (sLogEntries != null);
    }

    private static synchronized void put(String msg)
    {
        if (sLogEntries == null) {
            return;
        }
        if (msg.length() > MAX_MSG_LENGTH) {
            msg = msg.substring(0, MAX_MSG_LENGTH) + "...";
        }
        // append
        StringBuilder sb = sLogEntries.get(sLogEntries.size() - 1);
        // The last chunk is the newest. If the message would bring it to 8192 or more, the oldest
        // chunk is emptied and moved to the end. For example, a chunk at 8000 plus a 200-character
        // message gives 8200, so the oldest text is discarded.
        if (sb.length() + msg.length() >= MAX_LOG_BUFFER_LENGTH) {
            // recycle
            sb = sLogEntries.remove(0);
            sb.setLength(0);
            sLogEntries.add(sb);
        }
        sb.append(msg).append("\n");
    }

    public static synchronized String get()
    {
        StringBuilder sb = new StringBuilder();
        if (sLogEntries != null) {
            for (int i = 0; i < sLogEntries.size(); i++) {
                // Writes one debug line per chunk to the system log only, not into the buffer.
                Log.d(TAG, "get[" + i + "] size=" + sLogEntries.get(i).length());
                sb.append(sLogEntries.get(i).toString());
            }
        }
        return sb.toString();
    }

}
