/*
 * Reports through status() that it cannot run, with its own icon and message. Its background step
 * throws, so a run that ignores that status shows up at once.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;

/** For testing only. */
public class TestCannotRun extends AbstractRefreshTask<Void> {
	public TestCannotRun(Context context) {
		super(context);
	}

	@Override
	public String message() {
		return getClass().getSimpleName();
	}

	@Override
	protected boolean doTaskInBackground() {
		throw new RuntimeException("should not run");
	}

	@Override
	public Status status() {
		// Always builds a status with canRun false, replacing the default status.
		return new Status.Builder()
				.setCanRun(false)
				.setIcon(R.drawable.refresh_not_interested)
				.setMessage("[Cannot run]")
				.build();
	}

	@Override
	protected int flags() {
		return FLAGS.NONE;
	}
}
