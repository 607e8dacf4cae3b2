package org.evbevia.observerpro.interfaces;

import android.content.Intent;

/**
 * Receives activity results routed by request code. Returning true claims the result, so other
 * listeners need not handle it.
 */
public interface IOnActivityResultListener {
    /**
     * Called when an activity you launched exits, giving you the information
     * about what it did and any additional data it returns.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @return True if this result is being handled, false otherwise.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
