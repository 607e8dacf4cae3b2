/*
 * Carries the JUST_ONCE flag and always reports that its single run has already finished. Its
 * background step throws, so a run that ignores that report shows up at once.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import org.evbevia.observerpro.refresh.AbstractRefreshTask;

/** For testing only. */
public class TestJustOnceFinished extends AbstractRefreshTask<Void> {
	public TestJustOnceFinished(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.JUST_ONCE;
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
	public boolean getJustOnceFinished() {
		return true;
	}
}
