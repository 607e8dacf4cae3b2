/*
 * Runs a queue of refresh tasks one at a time inside a dialog that shows one row per task with its
 * message, status and progress. Callers queue tasks, optionally set the close and callback
 * behaviour, then call start once; start shows the dialog and launches the first task whose status
 * allows it to run. Every task reports through one shared listener, which refreshes the visible
 * rows and calls startNextOrFinish to launch the next runnable task, until none is left and finish
 * enables OK. Cancelling through the Cancel button, Back, an outside tap or cancel() stops the
 * active task and halts the chain; the started, finished and cancelled flags decide what each step
 * may still do.
 */
package org.evbevia.observerpro.refresh;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.R;

public class RefreshList {
    private static final String TAG = RefreshList.class.getSimpleName();

    /**
     * Order of this list is the run order and also the adapter position of each row. Rows are
     * looked up with indexOf, so a task queued twice maps to its first position.
     */
    private final List<AbstractRefreshTask<?>> mRefreshTasks = new ArrayList<>();

    private final RecyclerView mRecyclerView;
    private final AlertDialog mDialog;

    /**
     * mIsStarted is set once by start and blocks further queueing; mIsFinished is set only by
     * finish, and mIsCancelled only by cancel.
     */
    private boolean mIsStarted = false;
    private boolean mIsFinished = false;
    private boolean mIsCancelled = false;

    /**
     * By default the dialog is dismissed as soon as the run finishes or is cancelled.
     */
    private boolean mCloseWhenFinished = true;
    private Runnable mCallbackWhenFinished = null;

    public RefreshList(Context context) {
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.app_margin), 0, 0);

        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_refresh)
                .setView(mRecyclerView)
                .setCancelable(true)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "ButtonCancel.onClick");
                        dialog.dismiss();
                        cancel();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "ButtonOk.onClick");
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        cancel();
                    }
                })
                .create();

        // Field initializers run before the constructor body whatever their position in the class,
        // so mAdapter and mRefreshTaskListener are already set here.
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Adds the task even if its status says it cannot run; it still gets a row, but
     * startNextOrFinish skips it when its turn comes.
     */
    public RefreshList queue(AbstractRefreshTask<?> refreshTask) {
        if (mIsStarted) {
            throw new IllegalStateException("cannot queue after start");
        }
        mRefreshTasks.add(refreshTask);
        return this;
    }

    /**
     * Checks the task's status at queue time and adds it only if it can run, so a task that cannot
     * run gets no row at all.
     */
    public RefreshList maybeQueue(AbstractRefreshTask<?> refreshTask) {
        if (mIsStarted) {
            throw new IllegalStateException("cannot queue after start");
        }
        if (refreshTask.status().canRun) {
            mRefreshTasks.add(refreshTask);
        }
        return this;
    }

    public RefreshList closeWhenFinished(boolean close) {
        mCloseWhenFinished = close;
        return this;
    }

    public RefreshList callbackWhenFinished(Runnable callback) {
        mCallbackWhenFinished = callback;
        return this;
    }

    /**
     * May be called only once. With an empty list it marks the run as started but shows no dialog
     * and never reaches finish, so the finish callback does not run.
     */
    public void start() {
        Log.d(TAG, "start: |tasks|=" + mRefreshTasks.size());
        if (mIsStarted) {
            throw new IllegalStateException("already started");
        }

        mIsStarted = true;
        if (mRefreshTasks.isEmpty()) {
            Log.d(TAG, "start: no tasks!");
        } else {
            mDialog.show();
            // The dialog's buttons exist only once it has been shown, so this must follow show();
            // OK stays disabled until finish.
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // Rows are bound now that the task list can no longer change.
            mAdapter.notifyDataSetChanged();
            startNextOrFinish();
        }
    }

    /**
     * Repeated calls do nothing. Only the active task is cancelled; the remaining tasks are never
     * started because startNextOrFinish returns early once mIsCancelled is set.
     */
    public void cancel() {
        Log.d(TAG, "cancel");
        if (mIsCancelled) {
            return;
        }
        mIsCancelled = true;
        if (mActiveTask != null) {
            mActiveTask.cancel();
        }
        // With closeWhenFinished(false) the dialog stays open after a cancel.
        if (mCloseWhenFinished) {
            mDialog.dismiss();
        }
    }

    /**
     * Reached from startNextOrFinish when no runnable task remains. It swaps the buttons (OK on,
     * Cancel off) and retitles the dialog, then dismisses it if configured, and runs the callback
     * last.
     */
    private void finish() {
        Log.d(TAG, "finish");
        if (mIsStarted && !mIsFinished && !mIsCancelled) {
            mIsFinished = true;
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            mDialog.setTitle(R.string.dialog_title_refresh_finished);

            if (mCloseWhenFinished) {
                mDialog.dismiss();
            }
            if (mCallbackWhenFinished != null) {
                mCallbackWhenFinished.run();
            }
        } else {
            throw new IllegalStateException("canceled");
        }
    }

    private AbstractRefreshTask<?> mActiveTask = null;
    /**
     * Continues the scan one position after the previously active task and picks the first task
     * whose status can run at this moment. Example: tasks A, B, C with A just finished at index 0
     * and B unable to run: i=1 skips B and i=2 picks C. When nothing is found, the run finishes.
     */
    private void startNextOrFinish() {
        if (mIsCancelled) {
            Log.d(TAG, "startNextOrFinish: cancelled, aborting");
            return;
        }
        // Advancing is valid only between start and finish.
        if (!mIsStarted || mIsFinished) {
            throw new IllegalStateException();
        }

        // Find the start pos
        int start = (mActiveTask == null)
                ? -1
                : mRefreshTasks.indexOf(mActiveTask);

        // Find the next active task
        mActiveTask = null;
        for (int i = start + 1; i < mRefreshTasks.size(); i++) {
            AbstractRefreshTask<?> refreshTask = mRefreshTasks.get(i);
            if (refreshTask.status().canRun) {
                mActiveTask = refreshTask;
                break;
            }
        }

        // Nothing left to run
        if (mActiveTask == null) {
            Log.d(TAG, "startNextOrFinish: finished");
            finish();
            return;
        }

        // Scroll to newly active task, start it
        int activePos = mRefreshTasks.indexOf(mActiveTask);
        if (activePos >= 0) {
            // Scrolls one row past the active task so the next row is also visible, clamped to the
            // last index. Example: 5 tasks with the active one at index 4 gives min(5, 4) = 4.
            activePos = Math.min(activePos + 1, mRefreshTasks.size() - 1);
            mRecyclerView.scrollToPosition(activePos);
        }

        Log.d(TAG, "startNextOrFinish: starting " + mActiveTask);
        // Every task gets the same listener, whose callbacks call back into this method to move
        // the chain on.
        mActiveTask.run(mRefreshTaskListener);

        // The row is refreshed to show its started state; it is null when off screen and is then
        // updated by onBindViewHolder when it scrolls into view.
        RefreshViewHolder viewHolder = getViewHolder(mActiveTask);
        if (viewHolder != null) {
            viewHolder.updateStatus();
        }
    }

    /**
     * Returns null when the task's row is not currently laid out.
     */
    private RefreshViewHolder getViewHolder(AbstractRefreshTask<?> refreshTask) {
        int pos = mRefreshTasks.indexOf(refreshTask);
        return (RefreshViewHolder) mRecyclerView.findViewHolderForAdapterPosition(pos);
    }

    /**
     * Handles events from all tasks; each one redraws only the rows that are visible.
     */
    private final AbstractRefreshTask.RefreshTaskListener mRefreshTaskListener = new AbstractRefreshTask.RefreshTaskListener() {
        @Override public void onFinished(AbstractRefreshTask refreshTask, boolean success) {
            RefreshViewHolder viewHolder = getViewHolder(refreshTask);
            if (viewHolder != null) {
                viewHolder.updateStatus();
            }

            // Every visible row is refreshed, not just the finished task's row, because one task
            // finishing can change other tasks' status.
            for (int i = 0; i < mRefreshTasks.size(); i++) {
                RefreshViewHolder holder = (RefreshViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    holder.updateStatus();
                }
            }

            startNextOrFinish();
        }

        @Override public void onCancelled(AbstractRefreshTask refreshTask) {
            RefreshViewHolder viewHolder = getViewHolder(refreshTask);
            if (viewHolder != null) {
                viewHolder.updateStatus();
            }
            // The chain moves on only when the cancelled task is the one running; a task cancelled
            // before it starts (via its skip button) just has its row refreshed.
            if (refreshTask == mActiveTask) {
                startNextOrFinish();
            } else {
                Log.d(TAG, "onCancelled: not the active task, not starting another");
            }
        }

        // The passed max is not used; updateProgress reads the value back from the task.
        @Override public void onSetProgressMax(AbstractRefreshTask refreshTask, int max) {
            RefreshViewHolder viewHolder = getViewHolder(refreshTask);
            if (viewHolder != null) {
                viewHolder.updateProgress();
            }
        }

        // Redraws from the task's own progress getters rather than from the passed values.
        @Override public void onProgress(AbstractRefreshTask refreshTask, int primary, int secondary) {
            RefreshViewHolder viewHolder = getViewHolder(refreshTask);
            if (viewHolder != null) {
                viewHolder.updateProgress();
            }
        }
    };

    /**
     * One row per queued task; binding sets the message and then draws both progress and status
     * from the task's current state.
     */
    private final RecyclerView.Adapter<RefreshViewHolder> mAdapter = new RecyclerView.Adapter<RefreshViewHolder>() {
        @Override public RefreshViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.refresh_item, parent, false);
            return new RefreshViewHolder(v);
        }

        @Override public void onBindViewHolder(RefreshViewHolder holder, int position) {
            Log.d(TAG, "onBindViewHolder: pos=" + position);
            holder.bind(mRefreshTasks.get(position));
            holder.updateProgress();
            holder.updateStatus();
        }

        @Override public int getItemCount() {
            return mRefreshTasks.size();
        }
    };

    /**
     * One dialog row. bind stores the task, and updateStatus and updateProgress redraw from that
     * task's live state, so neither may run before bind.
     */
    private static final class RefreshViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar mProgressBar;
        private final TextView mProgressText;
        private final TextView mMessage;
        private final TextView mStatus;
        private final ImageView mStatusImage;
        private final View mStatusImageIsProgress;
        private final View mSkip;
        private AbstractRefreshTask<?> mTask = null;

        public RefreshViewHolder(View v) {
            super(v);
            mProgressBar = v.findViewById(R.id.progressBar);
            mProgressText = v.findViewById(R.id.progressText);
            mMessage = v.findViewById(R.id.message);
            mStatus = v.findViewById(R.id.status);
            mStatusImage = v.findViewById(R.id.statusImage);
            mStatusImageIsProgress = v.findViewById(R.id.statusImageIsProgress);
            mSkip = v.findViewById(R.id.skip);
            // Skip cancels the bound task and redraws the row; RefreshList only starts another
            // task if this was the active one.
            mSkip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mTask.cancel();
                    updateStatus();
                }
            });
        }

        public void bind(AbstractRefreshTask<?> task) {
            Log.d(TAG, "bind: " + task);
            mTask = task;

            String message = task.message();
            if (message == null) {
                // Every task must supply a message; the exception carries the task's class name.
                throw new IllegalArgumentException(task.getClass().getSimpleName());
            }
            mMessage.setText(message);
        }

        public void updateStatus() {
            AbstractRefreshTask.Status status = mTask.status();
            // Skip is shown before a runnable task starts (to skip it) and while it runs (to stop
            // it). Example: started and not finished gives progressable true, so the bar and Skip
            // show; finished gives both flags false, so both are hidden.
            boolean skipable = !mTask.isStarted() && status.canRun;
            boolean progressable = mTask.isStarted() && !mTask.isFinished();

            mProgressBar.setVisibility(progressable ? View.VISIBLE : View.GONE);
            // The "x / max" text is shown only while running with a known maximum above zero.
            mProgressText.setVisibility(progressable && mTask.getMaxProgress() > 0 ? View.VISIBLE : View.GONE);
            mStatus.setText(status.message);
            // A PENDING status shows the separate progress view in place of the image; any other
            // icon value is used as a drawable resource id.
            if (status.icon == AbstractRefreshTask.Status.ICON.PENDING) {
                mStatusImage.setVisibility(View.INVISIBLE);
                mStatusImageIsProgress.setVisibility(View.VISIBLE);
            } else {
                mStatusImage.setVisibility(View.VISIBLE);
                mStatusImageIsProgress.setVisibility(View.INVISIBLE);
                mStatusImage.setImageResource(status.icon);
            }
            mSkip.setVisibility(skipable || progressable ? View.VISIBLE : View.GONE);
        }

        public void updateProgress() {
            int max = mTask.getMaxProgress();
            // A maximum of zero or less means the total is unknown. The bar is reconfigured only
            // when the maximum changes. Example: max 0 gives an indeterminate bar with no text; a
            // later max of 200 makes it determinate and shows "37 / 200".
            boolean indeterminate = max <= 0;
            if (mProgressBar.getMax() != max) {
                mProgressBar.setMax(max);
                if (mProgressBar.isIndeterminate() != indeterminate) {
                    mProgressBar.setIndeterminate(indeterminate);
                }
                mProgressText.setVisibility(indeterminate ? View.GONE : View.VISIBLE);
            }

            mProgressBar.setProgress(mTask.getPrimaryProgress());
            mProgressBar.setSecondaryProgress(mTask.getSecondaryProgress());
            if (!indeterminate) {
                mProgressText.setText(mTask.getPrimaryProgress() + " / " + max);
            }
        }
    }
}
