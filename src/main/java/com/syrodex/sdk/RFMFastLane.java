package com.syrodex.sdk;

import android.content.Context;

import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;

import java.util.Map;

public class RFMFastLane {

    private final String logTag = "RFMFastLane";

    private Context context;

    /**
     * A null context is logged and the constructor returns with context left null, so preFetchAd()
     * then passes null to AdManager.
     */
    public RFMFastLane(Context context) {
        if (context == null) {
            RFMLog.e(logTag, "error", "context parameter is null");
            return;
        }
        this.context = context;
        // Every new instance clears all cached strings.
        RFMCacheManager.instance(this.context).clearAllString(this.context);

        if (RFMLog.canLogVerbose()) {
            RFMLog.v(logTag, "fastlane", "cleared all cache for FastLane" );
        }
    }




    /**
     * Optional method to initiate pre-fetching of ad. The outcome of the request is
     * reported to the given listener.
     *
     * preFetchAd method does not require RFMAdView to be instantiated.
     * @param adRequest - contains information about the user which programmer sets
     */
    public void preFetchAd(RFMAdRequest adRequest, RFMFastLaneAdListener listener) {
        AdManager.getInstance().requestAd(context, adRequest, listener);
    }





    /*
     * FastLane listener
     */
    public static interface RFMFastLaneAdListener {
        // see RFMAdViewListener reference

        /* Callback when new ad is successfully downloaded. */
        public void onAdReceived(Map<String, String> adDetails);

        /* Callback when error was encountered during ad request or ad download.*/
        public void onAdFailed(String error);
    }
}
