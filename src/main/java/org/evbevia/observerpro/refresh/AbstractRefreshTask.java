/*
 * Runs one refresh job on its own thread and reports its progress and outcome. run() starts a
 * thread that calls doTaskInBackground, waits for any subtask pool to drain, calls doFinish,
 * records success and finish time, then sends one final listener callback. A subclass that calls
 * enableSubTasks gets four worker threads that take queued items of type T off a shared queue and
 * pass each to doSubTaskInBackground. A failed subtask, like cancel(), stops the pool, and a
 * failed subtask marks the whole task as failed. status() turns the started, cancelled and
 * finished flags, the subclass flags, the stored sign-in token and network state into an icon, a
 * message and a can-run answer. JUST_ONCE tasks store a per-class boolean in SharedPreferences
 * after a successful run.
 */
package org.evbevia.observerpro.refresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.NetworkUtil;

/**
 * T is the item type queued through queueSubTask or queueSubTasks and handed one at a time to
 * doSubTaskInBackground.
 */
public abstract class AbstractRefreshTask<T> {

    private static final String TAG = AbstractRefreshTask.class.getSimpleName();

    private final Context mContext;
    /**
     * Set only by run() and set back to null after onFinished or onCancelled has been sent; while
     * it is null, progress and finish calls reach nobody.
     */
    private RefreshTaskListener mRefreshTaskListener = null;
    private Thread mTaskThread = null;
    /**
     * Null until enableSubTasks is called; run() and cancel() skip all subtask handling while it
     * is null.
     */
    private SubTasks mSubTasks = null;

    private long mStartTime = 0;
    private long mFinishTime = 0;
    /**
     * Uptime of the last progress update that reached the listener; it starts at 0, so the first
     * publishProgress call is never throttled.
     */
    private long mLastProgressUpdateTime = 0;

    private int mMaxProgress = 0;
    private int mPrimaryProgress = 0;
    private int mSecondaryProgress = 0;

    private boolean mIsStarted = false;
    private boolean mIsCancelled = false;
    private boolean mIsFinished = false;
    private boolean mIsSuccess = false;

    /**
     * When set, it replaces the default message that status() builds for a finished task, whether
     * it succeeded or failed; other states ignore it.
     */
    private String mStatusMessage = null;

    public AbstractRefreshTask(Context context) {
        mContext = context;
    }

    protected String justOnceKey() {
        // The key depends only on the simple class name, so every instance of one class shares a
        // single stored flag; a class named X uses "justOnce.X".
        return "justOnce." + this.getClass().getSimpleName();
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public String toString() {
        // Calls the abstract flags() and message(), so the text depends on the subclass; the log
        // lines in this class use it to name the task.
        return "{" + "class:'" + this.getClass().getSimpleName() + "'" + "," + "flags:0x" +
            Integer.toHexString(flags()) + "," + "message:'" + message() + "'}";
    }

    /**
     * Immutable snapshot returned by status(); canRun is true only in the pending case.
     */
    public static final class Status {

        public final boolean canRun;
        public final int icon;
        public final String message;

        private Status(final boolean canRun, final int icon, final String message) {
            this.canRun = canRun;
            this.icon = icon;
            this.message = message;
        }

        public static final class Builder {

            private boolean mCanRun = true;
            private int mIcon = 0;
            private String mMessage;

            public Builder setCanRun(final boolean canRun) {
                mCanRun = canRun;
                return this;
            }

            public Builder setIcon(final int icon) {
                mIcon = icon;
                return this;
            }

            public Builder setMessage(final String message) {
                mMessage = message;
                return this;
            }

            public Status build() {
                // A missing message becomes "[null]", so message is never null.
                return new Status(mCanRun, mIcon, mMessage != null ? mMessage : "[null]");
            }
        }

        /**
         * PENDING is 0, meaning no drawable; CANCELLED reuses the failure drawable and
         * NEEDS_NETWORK reuses the no-wifi drawable.
         */
        public static final class ICON {

            public static final int PENDING = 0;
            public static final int SUCCESS = R.drawable.refresh_success;
            public static final int FAILURE = R.drawable.refresh_fail;
            public static final int CANCELLED = FAILURE;

            public static final int RUNNING = R.drawable.refresh_running;

            public static final int NEEDS_WIFI = R.drawable.refresh_no_wifi;
            public static final int NEEDS_NETWORK = NEEDS_WIFI;

            public static final int CANNOT_RUN = R.drawable.refresh_not_interested;

        }
    }

    /**
     * The checks run in priority order. cancel() also sets mIsFinished, so the cancelled test must
     * come before the finished test. A finished task is judged by mIsSuccess, a started task is
     * running, and only a task that has not started is checked against its flags. The check order
     * is JUST_ONCE, then sign-in, then wifi, then network.
     */
    public Status status() {
        final int flags = flags();
        Status status = null;
        if (mIsCancelled) {
            Log.d(TAG, "status: cancelled");
            status = new Status.Builder()
                .setCanRun(false)
                .setIcon(Status.ICON.CANCELLED)
                .setMessage("[Cancelled]")
                .build();
        } else if (mIsFinished) {
            Log.d(TAG, "status: finished");
            if (mIsSuccess) {
                // With subtasks, 3 of them finished and an elapsed time of 1234 ms, this gives
                // "[Finished 3 after 1.23 seconds]"; without subtasks it gives "[Finished after
                // 1.23 seconds]".
                final String statusMessage = "[Finished" +
                    (mSubTasks != null ? " " + mSubTasks.mNumSubTasksFinished : "") +
                    " after" +
                    String.format(" %.2f seconds", (float) elapsedMsecs() / 1000.0f) +
                    "]";
                status = new Status.Builder()
                    .setCanRun(false)
                    .setIcon(Status.ICON.SUCCESS)
                    .setMessage(mStatusMessage != null ? mStatusMessage : statusMessage)
                    .build();
            } else {
                status = new Status.Builder()
                    .setCanRun(false)
                    .setIcon(Status.ICON.FAILURE)
                    .setMessage(mStatusMessage != null ? mStatusMessage : "[Failed]")
                    .build();
            }
        } else if (mIsStarted) {
            Log.d(TAG, "status: started (but not finished)");
            status = new Status.Builder()
                .setCanRun(false)
                .setIcon(Status.ICON.RUNNING)
                .setMessage("[Running]")
                .build();
        } else {
            // A JUST_ONCE task that already succeeded on an earlier run reports success and cannot
            // run again until resetJustOnceFinished clears the flag.
            if ((flags & FLAGS.JUST_ONCE) != 0 && getJustOnceFinished()) {
                Log.d(TAG, "status: JUST_ONCE already done");
                status = new Status.Builder()
                    .setCanRun(false)
                    .setIcon(Status.ICON.SUCCESS)
                    .setMessage("[Already done]")
                    .build();
            } else if ((flags & FLAGS.NEEDS_SIGN_IN) != 0 &&
                EvbeviaUserUtil.getApiToken(mContext) == null) {
                status = new Status.Builder()
                    .setCanRun(false)
                    .setIcon(Status.ICON.CANNOT_RUN)
                    .setMessage("[Needs sign in]")
                    .build();
            } else {
                // The wifi test runs first so that a NEEDS_WIFI task without wifi gets the wifi
                // message. The general connectivity test then covers both flags and passes
                // requireWifi through to NetworkUtil.isConnected.
                final boolean requireWifi = (flags & FLAGS.NEEDS_WIFI) != 0;
                if ((flags & FLAGS.NEEDS_WIFI) != 0 &&
                    !NetworkUtil.isWifiConnected(mContext)) {
                    status = new Status.Builder()
                        .setCanRun(false)
                        .setIcon(Status.ICON.NEEDS_WIFI)
                        .setMessage("[Needs wifi connection]")
                        .build();
                } else if ((flags & (FLAGS.NEEDS_NETWORK | FLAGS.NEEDS_WIFI)) != 0 &&
                    !NetworkUtil.isConnected(mContext, requireWifi)) {
                    status = new Status.Builder()
                        .setCanRun(false)
                        .setIcon(Status.ICON.NEEDS_NETWORK)
                        .setMessage("[Needs network connection]")
                        .build();
                } else {
                    status = new Status.Builder()
                        .setCanRun(true)
                        .setIcon(Status.ICON.PENDING)
                        .setMessage("[Pending]")
                        .build();
                }
            }
        }
        return status;
    }

    /**
     * Builds "[Error: message (details)]". The details are the exception's toString, cut to its
     * first 256 characters plus "..." when longer; with a null exception the parentheses are left
     * out. status() only shows the result once the task has finished.
     */
    protected final void setErrorMessage(final String message, final Exception e) {
        Log.d(TAG, "setErrorMessage: '" + message + "'");
        final StringBuilder statusMessageBuilder = new StringBuilder();
        statusMessageBuilder.append("[Error: ");
        statusMessageBuilder.append(message);
        if (e != null) {
            final String details = e.toString();
            final String truncatedDetails = details.length() > 256 ?
                details.substring(0, 256) + "..." : details;
            statusMessageBuilder.append(" (");
            statusMessageBuilder.append(truncatedDetails);
            statusMessageBuilder.append(")");
        }
        statusMessageBuilder.append("]");
        mStatusMessage = statusMessageBuilder.toString();
    }

    protected final void setStatusMessage(final String message) {
        // The text is wrapped in brackets to match the messages status() builds itself.
        mStatusMessage = "[" + message + "]";
    }

    /**
     * Clears the whole SharedPreferences file used for JUST_ONCE flags, so the stored flag of
     * every task class is reset at once, not only one class.
     */
    public static void resetJustOnceFinished(final Context context) {
        Log.d(TAG, "resetJustOnceFinished");
        final SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        sharedPrefs.edit().clear().apply();
    }

    public boolean getJustOnceFinished() {
        // Reads false for a class that has never stored a flag.
        final boolean result = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            .getBoolean(justOnceKey(), false);
        Log.d(TAG, "getJustOnceFinished '" + this + "' result=" + result);
        return result;
    }

    private void setJustOnceFinished(final boolean value) {
        Log.d(TAG, "setJustOnceFinished '" + this + "' value=" + value);
        // apply() writes the value asynchronously; the in-memory preferences already return the
        // new value to later reads.
        mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(justOnceKey(), value)
            .apply();
    }

    /**
     * Unlike publishProgress, this is never throttled, so each call reaches the listener if one is
     * set. run() calls it with 0 when the task ends.
     */
    protected final void setMaxProgress(final int maxProgress) {
        Log.d(TAG, "setMaxProgress: '" + this + "' maxProgress=" + maxProgress);
        mMaxProgress = maxProgress;
        final RefreshTaskListener listener = mRefreshTaskListener;
        if (listener != null) {
            listener.onSetProgressMax(this, maxProgress);
        }
    }

    private static final int PROGRESS_THROTTLE_MSECS = 100;

    /**
     * The fields are always updated, so the getters return the latest values. The listener only
     * hears updates at least 100 ms apart. For example, calls 0 ms, 50 ms and 120 ms after the
     * last delivered one send the first and the third. A skipped update is not sent later.
     */
    protected final void publishProgress(final int primaryProgress, final int secondaryProgress) {
        mPrimaryProgress = primaryProgress;
        mSecondaryProgress = secondaryProgress;
        final long nowMsecs = SystemClock.uptimeMillis();
        final boolean shouldThrottle = (nowMsecs - mLastProgressUpdateTime) < PROGRESS_THROTTLE_MSECS;
        if (shouldThrottle) {
            return;
        }
        mLastProgressUpdateTime = nowMsecs;
        final RefreshTaskListener listener = mRefreshTaskListener;
        if (listener != null) {
            listener.onProgress(this, primaryProgress, secondaryProgress);
        }
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public int getPrimaryProgress() {
        return mPrimaryProgress;
    }

    public int getSecondaryProgress() {
        return mSecondaryProgress;
    }

    /**
     * Creating SubTasks starts the four worker threads at once; they wait until items are queued.
     * With trackProgress, the maximum is set to numSubTasks before the pool exists. Calling this a
     * second time throws.
     */
    protected final void enableSubTasks(final int numSubTasks, final boolean trackProgress) {
        Log.d(TAG, "enableSubTasks: " +
            "'" + this + "' " +
            "numSubTasks=" + numSubTasks + " " +
            "trackProgress=" + trackProgress);
        if (mSubTasks != null) {
            throw new IllegalStateException("already enabled");
        } else {
            if (trackProgress) {
                setMaxProgress(numSubTasks);
            }
            mSubTasks = new SubTasks(trackProgress);
        }
    }

    /**
     * Throws unless enableSubTasks was called first. The item goes onto the shared queue and all
     * waiting workers are woken.
     */
    protected final void queueSubTask(final T subTask) {
        if (mSubTasks == null) {
            throw new IllegalStateException("not enabled");
        } else {
            mSubTasks.queue(subTask);
        }
    }

    protected final void queueSubTasks(final Collection<T> subTasks) {
        if (mSubTasks == null) {
            throw new IllegalStateException("not enabled");
        } else {
            mSubTasks.queue(subTasks);
        }
    }

    /**
     * For a task started at uptime 5000 ms and finished at 6234 ms, this returns 1234. Before it
     * finishes, the current uptime is used instead. Before run(), mStartTime is 0, so the raw
     * uptime is returned.
     */
    public final long elapsedMsecs() {
        return (mIsFinished ? mFinishTime : SystemClock.uptimeMillis()) - mStartTime;
    }

    /**
     * Apart from NONE (0), each flag is a single bit (0x2, 0x4, 0x8, 0x10), so flags can be
     * combined with OR and tested with AND.
     */
    public static final class FLAGS {

        public static final int NONE = 0x0;
        public static final int NEEDS_SIGN_IN = 0x1 << 1;
        public static final int NEEDS_NETWORK = 0x1 << 2;
        public static final int NEEDS_WIFI = 0x1 << 3;
        public static final int JUST_ONCE = 0x1 << 4;
    }

    /**
     * Called by status(), by toString() and by the task thread at the end of run, so it should
     * return the same value every time.
     */
    protected abstract int flags();

    public abstract String message();

    /**
     * Runs on the task thread started by run(); its result becomes the first value of mIsSuccess.
     */
    protected abstract boolean doTaskInBackground();

    /**
     * The listener is wrapped in a Handler created on the calling thread, so that thread needs a
     * Looper, and every callback is delivered there as a message. A null listener means no
     * callbacks at all.
     */
    public final void run(final RefreshTaskListener refreshTaskListener) {
        if (refreshTaskListener != null) {
            mRefreshTaskListener = new RefreshTaskListenerHandler(refreshTaskListener);
        }
        mIsStarted = true;
        mStartTime = SystemClock.uptimeMillis();
        mTaskThread = new Thread() {

            @Override
            public void run() {
                Log.d(TAG, "run: starting '" + AbstractRefreshTask.this + "'");
                // Once this returns, no further subtasks should be queued, because the join below
                // tells the workers the queue will not grow.
                mIsSuccess = doTaskInBackground();
                if (mSubTasks != null) {
                    Log.d(TAG, "run: finishing '" + AbstractRefreshTask.this + "' " +
                        elapsedMsecs() + " msecs");
                    try {
                        // Blocks until the workers have emptied the queue and exited. cancel()
                        // interrupts this thread; in that case the early return leaves the finish
                        // time and the onCancelled callback to what cancel() already did.
                        mSubTasks.join();
                    } catch (final InterruptedException e) {
                        Log.d(TAG, "run: interrupted '" + AbstractRefreshTask.this + "', aborting " +
                            elapsedMsecs() + " msecs");
                        return;
                    }
                }
                // doFinish is skipped after a failure or a cancel, so its work is done only after
                // a clean run.
                if (mIsSuccess && !mIsCancelled) {
                    mIsSuccess = doFinish();
                }
                if (mSubTasks != null) {
                    // A single failed subtask makes the whole task fail, even when
                    // doTaskInBackground and doFinish returned true.
                    mIsSuccess &= mSubTasks.mIsSuccess;
                }
                // A cancelled task keeps the finish time that cancel() set.
                if (!mIsFinished) {
                    mIsFinished = true;
                    mFinishTime = SystemClock.uptimeMillis();
                }
                final boolean justOnce = (flags() & FLAGS.JUST_ONCE) != 0;
                // The once-done mark is stored only after a successful run that was not cancelled,
                // so a failed JUST_ONCE task can run again.
                if (mIsSuccess && justOnce && !mIsCancelled) {
                    setJustOnceFinished(true);
                }
                // Resets the listener's maximum to 0 at the end of every run that reaches this
                // point, including one cancelled while doFinish was running.
                setMaxProgress(0);
                Log.d(TAG, "run: finished '" + AbstractRefreshTask.this + "' " +
                    elapsedMsecs() + " msecs");
                // The listener is dropped after the final callback, so later progress calls reach
                // nobody. The lock keeps cancel() from dropping it in between, so exactly one of
                // onFinished and onCancelled is sent.
                synchronized (AbstractRefreshTask.this) {
                    if (mRefreshTaskListener != null) {
                        mRefreshTaskListener.onFinished(AbstractRefreshTask.this, mIsSuccess);
                        mRefreshTaskListener = null;
                    }
                }
            }
        };
        mTaskThread.start();
    }

    /**
     * Hook called on the task thread after all subtasks are done; its result replaces mIsSuccess.
     * The default reports success.
     */
    protected boolean doFinish() {
        return true;
    }

    /**
     * Synchronized with the final callback in run(), and a second call does nothing. It marks the
     * task finished at once, so status() and elapsedMsecs() stop counting. It interrupts the task
     * thread and the subtask workers and sends onCancelled if the listener has not yet been
     * dropped.
     */
    public final synchronized void cancel() {
        if (mIsCancelled) {
            return;
        } else {
            mIsCancelled = true;
            if (!mIsFinished) {
                mIsFinished = true;
                mFinishTime = SystemClock.uptimeMillis();
            }
            if (mTaskThread != null) {
                mTaskThread.interrupt();
            }
            if (mSubTasks != null) {
                mSubTasks.cancel();
            }
            if (mRefreshTaskListener != null) {
                mRefreshTaskListener.onCancelled(this);
                mRefreshTaskListener = null;
            }
        }
    }

    public final boolean isCancelled() {
        return mIsCancelled;
    }

    public final boolean isStarted() {
        return mIsStarted;
    }

    public final boolean isFinished() {
        return mIsFinished;
    }

    /**
     * Called on up to four worker threads at the same time, so subclass code must tolerate
     * concurrent calls. Returning false stops the subtask pool and fails the task.
     */
    protected boolean doSubTaskInBackground(final T subTask) {
        return true;
    }

    private static final int NUM_SUB_TASK_THREADS = 4;

    /**
     * A fixed set of worker threads sharing one queue. The queue's own monitor guards the queue,
     * the cancelled and finished flags and the success flag, and wait and notify on it wake idle
     * workers.
     */
    private final class SubTasks {

        /**
         * These shadow the outer task's fields of the same names; code inside this class,
         * including the worker, sees the pool's own cancelled and finished state.
         */
        private boolean mIsCancelled;
        private boolean mIsFinished;
        private final boolean mTrackSubTaskProgress;

        private final List<Thread> mSubTaskThreads = new ArrayList<Thread>();
        /**
         * Also shadows the outer mSubTasks field, so inside this class the name refers to the
         * queue.
         */
        private final Queue<T> mSubTasks = new LinkedList<T>();

        private boolean mIsSuccess = true;

        private final Object mIncrementCounterLock = new Object();
        private int mNumSubTasksStarted = 0;
        private int mNumSubTasksFinished = 0;

        private final Runnable mSubTaskWorker = new Runnable() {

            @Override
            public void run() {
                // The cancel flag is checked before each item. After a cancel, items still in the
                // queue are left undone.
                while (!mIsCancelled) {
                    T subTask = null;
                    synchronized (mSubTasks) {
                        subTask = mSubTasks.poll();
                        if (subTask == null) {
                            // A worker exits only after join() has set mIsFinished and the queue
                            // is empty, so every item queued before join is processed unless the
                            // pool is cancelled.
                            if (mIsFinished) {
                                // Source has finished and queue is empty => thread is done.
                                Log.d(TAG, "SubTaskWorker.run: finished and queue is empty, exiting");
                                return;
                            } else {
                                // Source is busy, wait for more subtasks to do.
                                try {
                                    // An interrupt only logs and loops back, so the worker then
                                    // re-checks the cancel flag and the queue.
                                    mSubTasks.wait();
                                } catch (final InterruptedException e) {
                                    // Log and continue.
                                    Log.d(TAG, "SubTaskWorker.run: interrupted");
                                }
                                continue;
                            }
                        }
                    }
                    // The started count rises before the work and the finished count after it. For
                    // example, with 3 started and 2 finished, progress is published as primary 2
                    // and secondary 3.
                    updateSubTaskProgress(false);
                    boolean success = doSubTaskInBackground(subTask);
                    updateSubTaskProgress(true);
                    if (!success) {
                        synchronized (mSubTasks) {
                            mIsSuccess &= success;
                        }
                        // This resolves to SubTasks.cancel(), not the task's cancel(). A failure
                        // stops the pool only, and the task thread then finishes normally with
                        // mIsSuccess false.
                        cancel();
                    }
                }
            }
        };

        /**
         * The threads start right away and block in wait() until items are queued, join() is
         * called or the pool is cancelled.
         */
        public SubTasks(final boolean trackSubTaskProgress) {
            mTrackSubTaskProgress = trackSubTaskProgress;
            while (mSubTaskThreads.size() < NUM_SUB_TASK_THREADS) {
                final Thread subThread = new Thread(mSubTaskWorker);
                subThread.start();
                mSubTaskThreads.add(subThread);
            }
        }

        private void updateSubTaskProgress(final boolean isFinished) {
            synchronized (mIncrementCounterLock) {
                if (isFinished) {
                    ++mNumSubTasksFinished;
                } else {
                    ++mNumSubTasksStarted;
                }
            }
            if (mTrackSubTaskProgress) {
                // The finished count goes in as primary and the started count as secondary; the
                // maximum was set to numSubTasks in enableSubTasks.
                publishProgress(mNumSubTasksFinished, mNumSubTasksStarted);
            }
        }

        public void queue(final T subTask) {
            synchronized (mSubTasks) {
                mSubTasks.add(subTask);
                // Wake waiting workers, there is work to do.
                mSubTasks.notifyAll();
            }
        }

        public void queue(final Collection<T> subTasks) {
            synchronized (mSubTasks) {
                mSubTasks.addAll(subTasks);
                // Wake waiting workers, there is work to do.
                mSubTasks.notifyAll();
            }
        }

        /**
         * Setting the flag under the queue's lock and calling notifyAll wakes every waiting
         * worker. The interrupts also reach workers busy inside doSubTaskInBackground.
         */
        public void cancel() {
            synchronized (mSubTasks) {
                // Cancel all pending subtasks.
                mIsCancelled = true;
                // Wake waiting workers so they exit via the cancelled check.
                mSubTasks.notifyAll();
            }
            for (final Thread workerThread : mSubTaskThreads) {
                // Interrupt (just in case) all worker threads for faster cancel.
                workerThread.interrupt();
            }
        }

        /**
         * After mIsFinished is set, workers keep taking items until the queue is empty and then
         * exit. Joining each thread in turn therefore returns only when all of them have stopped.
         */
        public void join() throws InterruptedException {
            synchronized (mSubTasks) {
                // Tell the subtask threads that there are no more subtasks.
                mIsFinished = true;
                // Wake waiting workers so they exit once the queue is empty.
                mSubTasks.notifyAll();
            }
            for (final Thread workerThread : mSubTaskThreads) {
                if (workerThread.isAlive()) {
                    workerThread.join();
                }
            }
        }

        public int numSubTasksFinished() {
            return mNumSubTasksFinished;
        }
    }


    /**
     * When run() gets a listener, these calls arrive on the thread that called run(), in the order
     * they were sent. onFinished and onCancelled are exclusive, and at most one of them is sent.
     */
    public interface RefreshTaskListener {

        void onFinished(AbstractRefreshTask refreshTask, boolean isSuccess);

        void onCancelled(AbstractRefreshTask refreshTask);

        void onSetProgressMax(AbstractRefreshTask refreshTask, int progressMax);

        void onProgress(AbstractRefreshTask refreshTask, int primaryProgress, int secondaryProgress);
    }

    /**
     * Turns each listener call into a Message holding the task in obj and the ints in arg1 and
     * arg2. handleMessage then replays it on the wrapped listener on this Handler's Looper thread.
     */
    private static final class RefreshTaskListenerHandler
        extends Handler
        implements RefreshTaskListener {

        private static final int WHAT_FINISHED = 1;
        private static final int WHAT_CANCELLED = 2;
        private static final int WHAT_SET_PROGRESS_MAX = 3;
        private static final int WHAT_PROGRESS = 4;

        private final RefreshTaskListener mWrappedListener;

        public RefreshTaskListenerHandler(final RefreshTaskListener wrappedListener) {
            mWrappedListener = wrappedListener;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Only the four codes sent by this class are expected; any other code throws.
            switch (msg.what) {
                case WHAT_FINISHED: {
                    // arg1 carries the success flag as 1 or 0.
                    mWrappedListener.onFinished(
                        (AbstractRefreshTask) msg.obj,
                        msg.arg1 != 0
                    );
                    break;
                }
                case WHAT_CANCELLED: {
                    mWrappedListener.onCancelled((AbstractRefreshTask) msg.obj);
                    break;
                }
                case WHAT_SET_PROGRESS_MAX: {
                    mWrappedListener.onSetProgressMax(
                        (AbstractRefreshTask) msg.obj,
                        msg.arg1
                    );
                    break;
                }
                case WHAT_PROGRESS: {
                    mWrappedListener.onProgress(
                        (AbstractRefreshTask) msg.obj,
                        msg.arg1,
                        msg.arg2
                    );
                    break;
                }
                default:
                    throw new IllegalArgumentException("what=" + msg.what);
            }
        }

        @Override
        public synchronized void onFinished(
            final AbstractRefreshTask refreshTask,
            final boolean isSuccess) {
            sendMessage(obtainMessage(
                WHAT_FINISHED,
                isSuccess ? 1 : 0,
                -1, // unused
                refreshTask
            ));
        }

        @Override
        public synchronized void onCancelled(final AbstractRefreshTask refreshTask) {
            sendMessage(obtainMessage(WHAT_CANCELLED, refreshTask));
        }

        @Override
        public void onSetProgressMax(
            final AbstractRefreshTask refreshTask,
            final int progressMax) {
            sendMessage(obtainMessage(
                WHAT_SET_PROGRESS_MAX,
                progressMax,
                -1, // unused
                refreshTask
            ));
        }

        @Override
        public void onProgress(
            final AbstractRefreshTask refreshTask,
            final int primaryProgress,
            final int secondaryProgress) {
            sendMessage(obtainMessage(
                WHAT_PROGRESS,
                primaryProgress,
                secondaryProgress,
                refreshTask
            ));
        }
    }
}
