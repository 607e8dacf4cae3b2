/*
 * Downloads one URL to one destination file per queued intent, on IntentService's single worker
 * thread, while showing a progress notification. Each intent carries an "epoch" copied from shared
 * preferences when it is queued. stop() increments that epoch, so intents still waiting in the
 * queue are dropped when they reach onHandleIntent, and it interrupts the thread of the download
 * in progress. A download is written to "<dst>.tmp" and renamed onto the destination only when the
 * stream ends normally. A flag can also reset the offline map tiles afterwards.
 */
package org.evbevia.observerpro.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evbevia.observerpro.BaseApplication;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.util.HttpUtil2;
import org.evbevia.observerpro.util.NotificationUtil;

/**
 * Service for downloading URL/file pairs.
 */
public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Intent extra keys written by queue() and read back in onHandleIntent. Both sides must use
     * the same keys.
     */
    private static final String INTENT_EXTRA_NAME = "name";

    private static final String INTENT_EXTRA_URL = "url";

    private static final String INTENT_EXTRA_DESTINATION = "dst";

    private static final String INTENT_EXTRA_FLAGS = "flags";

    private static final String INTENT_EXTRA_EPOCH = "epoch";

    /**
     * Preferences key, in the file named by TAG, holding the current epoch number.
     */
    private static final String PREF_EPOCH = "epoch";

    /**
     * Used for both the posting and the cancelling of the progress notification. It differs from
     * the ids UploadService uses (2002 and 2003), so the two services' notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 2001;

    /**
     * Bit flags meant to be combined with OR. For example USE_MODIFY_TIME | RESET_MAP_TILES is 3,
     * which turns on both behaviours in onHandleIntent.
     */
    public static final class FLAGS {
        public static final int NONE = 0;
        public static final int USE_MODIFY_TIME = 1;
        public static final int RESET_MAP_TILES = 2;
    }

    /**
     * The worker thread currently inside onHandleIntent, or null. It is set by the worker and read
     * by stop() from the caller's thread.
     */
    private static Thread sServiceThread = null;

    /**
     * Returns 1 when no epoch has ever been stored. From there it only grows through
     * incrementEpoch, one step at a time.
     */
    public static long getEpoch(final Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getLong(PREF_EPOCH, 1);
    }

    /**
     * A read-then-write increment, for example 4 becomes 5. apply() updates the in-memory
     * preferences at once, so a getEpoch call right afterwards already sees 5.
     */
    public static void incrementEpoch(final Context context) {
        final long epoch = getEpoch(context);
        final SharedPreferences.Editor editor =
                context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putLong(PREF_EPOCH, epoch + 1);
        editor.apply();
    }

    /**
     * Stamps the intent with the epoch current at queue time. The intent runs only if no stop()
     * has happened between queueing and handling. Calls queued together are handled one after
     * another in queue order.
     */
    public static void queue(final Context context, final String name, final String url,
                             final File dstFile, final int flags) {
        final Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(INTENT_EXTRA_NAME, name);
        intent.putExtra(INTENT_EXTRA_URL, url);
        intent.putExtra(INTENT_EXTRA_DESTINATION, dstFile.getAbsolutePath());
        intent.putExtra(INTENT_EXTRA_FLAGS, flags);
        intent.putExtra(INTENT_EXTRA_EPOCH, getEpoch(context));
        context.startService(intent);
    }

    /**
     * The epoch is bumped before anything else, so every intent already queued is invalidated even
     * if the service is restarted at once. stopService then ends the service, and the interrupt
     * breaks off the transfer in progress.
     */
    public static void stop(final Context context) {
        Log.d(TAG, "stop");

        incrementEpoch(context);

        final Intent intent = new Intent(context, DownloadService.class);
        context.stopService(intent);

        final Thread serviceThread = sServiceThread;
        if (serviceThread != null) {
            // Interrupting makes the active download loop abort.
            serviceThread.interrupt();
            sServiceThread = null;
        }
    }

    public DownloadService() {
        super(TAG);
    }

    /**
     * Removes the progress notification, which would otherwise stay because it is marked ongoing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
        final NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(INTENT_EXTRA_NAME);
        final String url = intent.getStringExtra(INTENT_EXTRA_URL);
        final File dstFile = new File(intent.getStringExtra(INTENT_EXTRA_DESTINATION));
        final int flags = intent.getIntExtra(INTENT_EXTRA_FLAGS, FLAGS.NONE);

        // A missing extra reads as -1, while stored epochs start at 1 and only grow, so such an
        // intent is dropped here like a stale one.
        final long intentEpoch = intent.getLongExtra(INTENT_EXTRA_EPOCH, -1);
        final long currentEpoch = getEpoch(this);
        if (intentEpoch != currentEpoch) {
            Log.d(TAG, "onHandleIntent: dropping intent for prior epoch");
            return;
        }

        Log.d(TAG, "onHandleIntent: starting " + url);

        // Tapping the notification opens MaybeStopDownloadServiceActivity, which asks whether to
        // cancel.
        final Intent onClickIntent =
                new Intent(this, MaybeStopDownloadServiceActivity.class);
        final PendingIntent onClickPendingIntent =
                PendingIntent.getActivity(this, 0, onClickIntent, 0);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NotificationUtil.channel(this))
                        .setSmallIcon(R.drawable.ic_stat_av_download)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(String.format(
                                getString(R.string.notification_message_download), name))
                        .setContentIntent(onClickPendingIntent)
                        .setOngoing(true)
                        .setProgress(0, 0, true);

        final NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Decodes the bit flags. For example, flags = 1 sets only useModifyTime, and flags = 2
        // sets only resetMapTiles.
        boolean useModifyTime = (flags & FLAGS.USE_MODIFY_TIME) != 0;
        boolean resetMapTiles = (flags & FLAGS.RESET_MAP_TILES) != 0;

        final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        // Published before the wake lock and the request, so a stop() during a slow connect can
        // already interrupt this thread. The finally block clears it on every exit.
        sServiceThread = Thread.currentThread();
        wakeLock.acquire();
        try {
            final HttpUtil2 httpUtil = new HttpUtil2(this);
            // HttpUtil2 request flags: WANT_CONTENT_LENGTH always, plus MODIFY_TIME when the modify
            // time is used
            InputStream is =
                    httpUtil.request(Uri.parse(url), useModifyTime ?
                            HttpUtil2.FLAGS.MODIFY_TIME | HttpUtil2.FLAGS.WANT_CONTENT_LENGTH :
                            HttpUtil2.FLAGS.WANT_CONTENT_LENGTH);
            // A null stream ends handling with no file written. The finally block still releases
            // the wake lock and clears the thread.
            if (is == null) {
                return;
            }

            is = new BufferedInputStream(is);
            // WANT_CONTENT_LENGTH was requested so this can be read. A value of zero or less keeps
            // the notification's progress bar indeterminate.
            int length = httpUtil.contentLength();
            // The notification appears only once the request has produced a stream.
            notifyMgr.notify(NOTIFICATION_ID, builder.build());

            // A leftover ".tmp" file from an aborted run is removed first. If it cannot be
            // deleted, the download fails with IOException("delete").
            final File tmpFile = new File(dstFile.getAbsolutePath() + ".tmp");
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    throw new IOException("delete");
                }
            }
            final OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            int total = 0;
            final byte[] buffer = new byte[1024];
            long lastUpdateTime = SystemClock.uptimeMillis();
            int nread;
            // Each chunk is written before the interrupt check, so an abort leaves a partial
            // ".tmp" file. It is never renamed onto dstFile.
            while ((nread = is.read(buffer)) >= 0) {
                os.write(buffer, 0, nread);
                total += nread;
                // This is where stop()'s interrupt takes effect: both streams are closed, and
                // return skips the rename and the tile reset.
                if (Thread.currentThread().isInterrupted()) {
                    Log.d(TAG, "request: interrupted, aborting");
                    os.close();
                    is.close();
                    return;
                }
                // Progress is drawn only when the length is known. For example length = 2,000,000
                // and total = 500,000 shows the bar a quarter full.
                if (length > 0) {
                    final long now = SystemClock.uptimeMillis();
                    // Throttles notification updates to at most one per second of uptime, rather
                    // than one per 1024-byte chunk.
                    if (now > lastUpdateTime + 1000) { // update every second
                        builder.setProgress(length, total, false);
                        notifyMgr.notify(NOTIFICATION_ID, builder.build());
                        lastUpdateTime = now;
                    }
                }
            }
            os.close();
            is.close();
            // Rename is the commit step. dstFile changes only after the whole stream has been
            // read.
            if (!tmpFile.renameTo(dstFile)) {
                throw new IOException("rename");
            }

            notifyMgr.cancel(NOTIFICATION_ID);

            // The tile reset happens only after a complete download has been renamed into place.
            if (resetMapTiles) {
                final BaseApplication application = (BaseApplication) getApplication();
                application.getOfflineTilesUtil().reset(this);
            }
        } catch (final IOException e) {
            Log.e(TAG, "onHandleIntent: " + e.toString(), e);
        } catch (final InterruptedException e) {
            Log.e(TAG, "onHandleIntent: " + e.toString(), e);
        } finally {
            sServiceThread = null;
            wakeLock.release();
            notifyMgr.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Confirmation screen opened from the progress notification. OK calls DownloadService.stop,
     * and every way out of the dialog finishes the activity.
     */
    public static class MaybeStopDownloadServiceActivity extends AppCompatActivity {

        /**
         * Becomes false after the first finish(), so callbacks that fire later do nothing.
         */
        private boolean needsFinish = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_cancelDownload)
                    .setMessage(R.string.dialog_message_cancelDownload)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "MaybeStopDownloadServiceActivity: stopping service");
                                    dialog.dismiss();
                                    DownloadService.stop(MaybeStopDownloadServiceActivity.this);
                                    maybeFinish();
                                }
                            })
                    .setNegativeButton(R.string.button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    maybeFinish();
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    maybeFinish();
                                }
                            })
                    .show();
        }

        /**
         * Finishes the activity at most once, even when more than one dialog callback reaches
         * here.
         */
        private void maybeFinish() {
            if (needsFinish) {
                needsFinish = false;
                finish();
            }
        }
    }
}
