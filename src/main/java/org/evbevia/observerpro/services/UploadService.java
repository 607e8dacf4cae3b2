/*
 * Uploads locally stored observations, one at a time, on IntentService's worker thread. maybeStart
 * asks the user to confirm, and start checks network and username before starting the service.
 * onHandleIntent repeats those checks, fetches the list of ids and, for each one, uploads it with
 * EvbeviaApiUtil.putObservation, then clears its dirty mark and stores the returned sequence
 * number. The thread pauses 250 ms between uploads, and an interrupt from stop() during that pause
 * ends the run. Progress and errors go to two separate notifications, so an error stays visible
 * after the progress notification is cancelled.
 */
package org.evbevia.observerpro.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.util.List;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.SplashActivity;
import org.evbevia.observerpro.model.Observation;
import org.evbevia.observerpro.modules.ObservationHelper;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.NetworkUtil;
import org.evbevia.observerpro.util.NotificationUtil;

/**
 * Service for uploading observations.
 */
public class UploadService extends IntentService {

    private static final String TAG = UploadService.class.getSimpleName();

    /**
     * Intent extra key read in onHandleIntent. When the extra is missing, Wi-Fi is not required.
     */
    private static final String INTENT_EXTRA_REQUIRE_WIFI = "requireWifi";

    /**
     * Pause after each upload attempt. It is also the only point in the loop where an interrupt
     * from stop() ends the run.
     */
    private static final long DELAY_BETWEEN_UPLOAD_MSECS = 250;

    /**
     * The progress notification's id. Errors use ERROR_NOTIFICATION_ID, so cancelling progress
     * leaves error notices in place.
     */
    private static final int NOTIFICATION_ID = 2002;

    private static final int ERROR_NOTIFICATION_ID = 2003;

    public static final boolean DEFAULT_REQUIRE_WIFI = true;

    /**
     * The worker thread during the upload loop, or null. It is set in onHandleIntent and read by
     * stop().
     */
    private static Thread sUploadServiceThread = null;

    /**
     * Shows a dialog with a single OK button. The context passed in must be one that can show an
     * AlertDialog, which in practice means an activity.
     */
    private static void reportError(final Context context, final String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_error)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Builds the confirmation text from the count. For example 1 picks the _one template and 3
     * picks the plural template, formatted with 3. Confirming starts the upload with requireWifi
     * false and reportErrors true, so a user-started upload may use any connection.
     */
    public static void maybeStart(final Context context, final int numObservationsToUpload) {
        final String template = context.getString(numObservationsToUpload == 1 ?
                R.string.dialog_message_startUpload_one : R.string.dialog_message_startUpload);
        final String message =
                String.format(template, numObservationsToUpload);
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_startUpload)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                start(context, false, true);
                            }
                        })
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Checks the network and then the username before starting the service. With reportErrors
     * false, a failed check returns silently.
     */
    private static void start(final Context context, final boolean requireWifi, final boolean reportErrors) {
        Log.d(TAG, "start: requireWifi = " + requireWifi);
        if (!NetworkUtil.isConnected(context, requireWifi)) {
            if (reportErrors) {
                reportError(context, context.getString(R.string.error_uploadNoNetwork));
            }
            return;
        }
        if (!EvbeviaUserUtil.hasUsername(context)) {
            if (reportErrors) {
                reportError(context, context.getString(R.string.error_uploadNoUser));
            }
            return;
        }
        final Intent intent =
                new Intent(context, UploadService.class);
        intent.putExtra(INTENT_EXTRA_REQUIRE_WIFI, requireWifi);
        context.startService(intent);
    }

    /**
     * Unlike DownloadService, no epoch is involved. stopService plus an interrupt of the running
     * loop is all that happens.
     */
    public static void stop(final Context context) {
        final Intent intent =
                new Intent(context, UploadService.class);
        context.stopService(intent);

        final Thread uploadServiceThread = sUploadServiceThread;
        if (uploadServiceThread != null) {
            // Interrupting ends the upload loop at its next pause between uploads.
            uploadServiceThread.interrupt();
            sUploadServiceThread = null;
        }
    }

    public UploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: starting");

        // Checked again because conditions can change between start() and the intent being
        // handled. The error notification explains why nothing was uploaded.
        if (!EvbeviaUserUtil.hasUsername(this)) {
            Log.d(TAG, "onHandleIntent: no username, aborting");
            notifyError("No username");
            return;
        }

        final boolean requireWifi = intent.getBooleanExtra(INTENT_EXTRA_REQUIRE_WIFI, false);
        if (!NetworkUtil.isConnected(this, requireWifi)) {
            Log.d(TAG, "onHandleIntent: not connected, aborting");
            notifyError("No network connection");
            return;
        }

        final ObservationHelper observationHelper =
                new ObservationHelper(this);

        // removeSurplusClean(500) runs here and again after the loop on a normal finish.
        observationHelper.removeSurplusClean(500);

        // Ids the helper returns for the argument true, which the log messages call new
        // observations. An empty list ends the run before any notification is shown.
        final List<Long> ids =
                observationHelper.getAllIds(true);
        if (ids.isEmpty()) {
            Log.d(TAG, "onHandleIntent: no new observations, aborting");
            return;
        }
        Log.d(TAG, "onHandleIntent: found " + ids.size() + " new observations");

        final Intent onClickIntent =
                new Intent(this, MaybeStopUploadServiceActivity.class);
        final PendingIntent onClickPendingIntent =
                PendingIntent.getActivity(this, 0, onClickIntent, 0);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NotificationUtil.channel(this))
                        .setSmallIcon(R.drawable.ic_stat_av_upload)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.app_name))
                        .setContentIntent(onClickPendingIntent)
                        .setOngoing(true)
                        .setProgress(0, 0, true);

        final NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posted before the API token check, which is why the missing-token branch must cancel it
        // again.
        notifyMgr.notify(NOTIFICATION_ID, builder.build());

        final String apiToken = EvbeviaUserUtil.getApiToken(this);
        if (apiToken == null) {
            Log.d(TAG, "onHandleIntent: missing API token, aborting");
            notifyMgr.cancel(NOTIFICATION_ID);
            notifyError("API token missing, please sign in");
            return;
        }

        final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        final String uploadMessage = getString(R.string.notification_message_upload);
        // Published just before the loop. Every exit from the loop clears it again.
        sUploadServiceThread = Thread.currentThread();
        for (int i = 0; i < ids.size(); i++) {
            Log.d(TAG, "onHandleIntent: uploading " + (1 + i) + " of " +
                    ids.size() + " observations");
            final long id = ids.get(i);
            // The counter shown starts at i. For example, with 3 ids the first pass shows 0 of 3
            // and a bar at 0 of 3.
            builder.setContentText(String.format(uploadMessage, i, ids.size()));
            builder.setProgress(ids.size(), i, false);
            notifyMgr.notify(NOTIFICATION_ID, builder.build());
            // Connectivity is checked before each item. Losing it breaks out to the normal cleanup
            // after the loop, and items not yet uploaded are left as they are.
            if (!NetworkUtil.isConnected(this, requireWifi)) {
                Log.w(TAG, "onHandleIntent: lost connectivity, aborting upload");
                notifyError("Lost network connection");
                break;
            }
            final Observation observation =
                    observationHelper.get(id);
            // An observation that cannot be loaded is removed by id. The loop then moves on to the
            // next id with no pause.
            if (observation == null) {
                Log.w(TAG, "onHandleIntent: error retrieving observation, removing");
                observationHelper.remove(id, true);
                notifyError("Database error");
            } else {
                // The wake lock is held only around the network call, and not during the 250 ms
                // pause.
                wakeLock.acquire();
                String seqNum = null;
                try {
                    seqNum = EvbeviaApiUtil.putObservation(this, apiToken, observation);
                } catch (final Exception e) {
                    Log.d(TAG, "onHandleIntent: " + e.toString(), e);
                    notifyError("Upload " + e.toString());
                }
                // The observation is marked clean only when the server returned a sequence number.
                // On failure the row is not touched, so it stays dirty.
                if (seqNum != null) {
                    observationHelper.setDirty(id, false);
                    observationHelper.setSeqNum(id, seqNum);
                } else {
                    Log.w(TAG, "onHandleIntent: putObservation failed for " + id + ", leaving dirty");
                }
                wakeLock.release();
                try {
                    Thread.sleep(DELAY_BETWEEN_UPLOAD_MSECS);
                } catch (final InterruptedException e) {
                    sUploadServiceThread = null;
                    notifyMgr.cancel(NOTIFICATION_ID);
                    return;
                }
            }
        }

        // Reached after the last id or after a connectivity break.
        sUploadServiceThread = null;

        observationHelper.removeSurplusClean(500);

        notifyMgr.cancel(NOTIFICATION_ID);
    }

    private void clearError() {
        final NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.cancel(ERROR_NOTIFICATION_ID);
    }

    /**
     * Every error uses the same id, so a newer error replaces the earlier notice. Tapping it opens
     * SplashActivity and removes the notification.
     */
    private void notifyError(final String message) {
        final Intent onClickIntent =
                new Intent(this, SplashActivity.class);
        final PendingIntent onClickPendingIntent =
                PendingIntent.getActivity(this, 0, onClickIntent, 0);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NotificationUtil.channel(this))
                        .setSmallIcon(R.drawable.ic_stat_alerts_and_states_error)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Upload failed: " + message)
                        .setContentIntent(onClickPendingIntent)
                        .setAutoCancel(true);

        final NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(ERROR_NOTIFICATION_ID, builder.build());
    }

    /**
     * Confirmation screen opened from the progress notification. OK calls UploadService.stop, and
     * every way out of the dialog finishes the activity.
     */
    public static class MaybeStopUploadServiceActivity extends AppCompatActivity {

        /**
         * Becomes false after the first finish(), so callbacks that fire later do nothing.
         */
        private boolean needsFinish = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_cancelUpload)
                    .setMessage(R.string.dialog_message_cancelUpload)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "MaybeStopUploadServiceActivity: stopping service");
                                    dialog.dismiss();
                                    UploadService.stop(MaybeStopUploadServiceActivity.this);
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
