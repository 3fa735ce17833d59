package com.syrodex.sdk.video;

import com.syrodex.util.RFMLog;

import org.json.JSONObject;

/**
 * Class holding configuration that may or may not be returned as part of the VAST
 * response from ad server.
 */
public class VASTConfigInfo {

    /**
     * Defaults are skip disabled, offset 0, playback 1 and max duration 0. createObject falls back
     * to the same values.
     */
    private int skipEnabled=0;
    private long skipOffset=0;
    private int playBack=1;
    private long maxDuration=0;
    public static final String LOG_TAG = "VASTConfigInfo";

    public static final String VAST_SKIP_ENABLED = "skipEnabled";
    public static final String VAST_SKIP_OFFSET = "skipOffset";
    public static final String VAST_PLAYBACK = "playback";
    public static final String VAST_MAXDURATION = "maxduration";

  /**
     * Constructor for the VAST configuration object which accepts all
     * configuration values.
     *
     * @param skipEnabled
     * @param skipOffset
     * @param playback
     * @param maxduration
     */
    public VASTConfigInfo(int skipEnabled, long skipOffset, int playback, long maxduration) {
        this.skipEnabled = skipEnabled;
        this.skipOffset = skipOffset;
        this.maxDuration = maxduration;
        this.playBack = playback;

    }
    /**
     * Gets value for the skip.
     *
     * @return skip
     */
    public int getSkipEnabled() {
        return skipEnabled;
    }

    /**
     * Gets value for the skipOffset.
     *
     * @return skipOffset
     */
    public long getSkipOffset() {
        return skipOffset;
    }

    /**
     * Gets value for the maxDuration.
     *
     * @return maxDuration
     */
    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * Gets value for the playback.
     *
     * @return playback
     */
    public int getPlayBack() {
        return playBack;
    }

    /**
     * Creates a configuration object from a JSON object.
     * @param extras JSON object holding the configuration values
     * @return VASTConfigInfo object, or null if extras is null
     */
    public static VASTConfigInfo createObject(JSONObject extras) {
        // Null extras return null, not a default object. Each key is parsed on its own, so one bad
        // value resets only that field.
        int skipEnabled=0;
        long skipOffset=0;
        long maxDuration=0;
        int playBack=1;
        VASTConfigInfo ret=null;

        try
        {
            if(extras != null)
            {
                try
                {
                    if(extras.has(VAST_SKIP_ENABLED))
                    {
                        // getString turns JSON numbers into text, so both 5 and "5" parse. A value
                        // like "5.5" or "abc" throws, and the field keeps its default.
                        skipEnabled = Integer.parseInt(extras.getString(VAST_SKIP_ENABLED));
                    }
                }
                catch (Exception e)
                {
                    if(RFMLog.canLogVerbose())
                    {
                        e.printStackTrace();
                    }
                    skipEnabled=0;
                }

                try
                {
                    if(extras.has(VAST_SKIP_OFFSET))
                    {
                        // The same applies here: "2.5" fails parseLong and leaves 0.
                        skipOffset = Long.parseLong(extras.getString(VAST_SKIP_OFFSET));
                    }
                }
                catch (Exception e)
                {
                	if(RFMLog.canLogVerbose())
                    {
                        e.printStackTrace();
                    }
                    skipOffset=0;
                }

                try{
                    if(extras.has(VAST_PLAYBACK))
                    {
                        playBack = Integer.parseInt(extras.getString(VAST_PLAYBACK));
                    }
                }
                catch (Exception e)
                {
                	if(RFMLog.canLogVerbose())
                    {
                        e.printStackTrace();
                    }
                    playBack=1;
                }

                try{
                    if(extras.has(VAST_MAXDURATION))
                    {
                        maxDuration = Long.parseLong(extras.getString(VAST_MAXDURATION));
                    }
                }
                catch (Exception e)
                {
                	if(RFMLog.canLogVerbose())
                    {
                        e.printStackTrace();
                    }
                    maxDuration=0;
                }
                // Built only for non-null extras. Absent keys keep the defaults above.
                ret = new VASTConfigInfo(skipEnabled, skipOffset, playBack, maxDuration);
            }
        }
        catch (Exception e)
        {
        	// An unexpected failure here leaves the result null.
        	if(RFMLog.canLogVerbose())
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

}
