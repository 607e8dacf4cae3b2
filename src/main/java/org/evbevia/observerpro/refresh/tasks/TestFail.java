/*
 * Needs nothing and always fails: its background step returns false without setting an error
 * message.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import org.evbevia.observerpro.refresh.AbstractRefreshTask;

/** For testing only. */
public class TestFail extends AbstractRefreshTask<Void> {
	public TestFail(Context context) {
		super(context);
	}

	@Override
	public String message() {
		return getClass().getSimpleName();
	}

	@Override
	protected boolean doTaskInBackground() {
		return false;
	}

	@Override
	protected int flags() {
		return FLAGS.NONE;
	}
}
