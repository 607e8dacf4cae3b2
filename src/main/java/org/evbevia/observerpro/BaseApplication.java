/*
 * Turns LogT on when the app starts and loads the offline tile sets into a single OfflineTilesUtil
 * that other code reaches through getOfflineTilesUtil.
 */
package org.evbevia.observerpro;

import android.app.Application;

import com.elravik.util.LogT;

import org.evbevia.observerpro.util.OfflineTilesUtil;

public class BaseApplication extends Application {

    /**
     * This object exists from the moment the Application is constructed, but it is only filled
     * once reset runs in onCreate.
     */
    private final OfflineTilesUtil mOfflineTilesUtil = new OfflineTilesUtil();

    @Override
    public void onCreate() {
        super.onCreate();
        LogT.enable();
        // load the downloaded offline tile sets
        mOfflineTilesUtil.reset(this);
    }

    /**
     * The one OfflineTilesUtil shared by the whole app.
     */
    public OfflineTilesUtil getOfflineTilesUtil() {
        return mOfflineTilesUtil;
    }
}
