package com.syrodex.sdk;

/**
 * Constants used by the framework which are perceived to be not required to be exposed externally at this point of time
 */
public class RFMPvtConstants {

    /* key to indentify mediation partner */
    public static final String RFM_ADS_MEDIATION_PARTNER = "mp";

    /* Keys */
    /* Response timeout sent by ad server*/
    public static final String RFM_ADS_RESP_TIMEOUT = "timeout";

    /**
     * A different key from "timeout" above; the two are read separately.
     */
    public static final String RFM_ADS_RESP_HANDLING_TIMEOUT = "responseTimeout";

    public static final String PICTURES_DIR = "Pictures";

    /**
     * SCHEME_SMS and FEATURE_SMS share the value "sms" but serve different roles. Keep them
     * separate if either changes.
     */
    public static final String SCHEME_SMS = "sms";

    public static final String FEATURE_SMS = "sms";

    public static final String FEATURE_TEL = "tel";

    public static final String FEATURE_CALENDAR = "calendar";

    public static final String FEATURE_INLINEVIDEO = "inlinevideo";

    public static final String FEATURE_STOREPICTURE = "storepicture";

    //ImageViews Resource Path
    public static final String CLOSE_BUTTON_IMAGE = "bitmaps/close_indicator";
    /**
     * These paths carry no file extension; each names an image resource relative to the bitmaps
     * folder.
     */
    public static final String BROWSER_CLOSE_IMAGE = "bitmaps/browser_close";
    public static final String BROWSER_FORWARD_IMAGE = "bitmaps/forward";
    public static final String BROWSER_BACK_IMAGE = "bitmaps/back";
    public static final String BROWSER_RELOAD_IMAGE = "bitmaps/reload";
    public static final String IMAGE_BACKGROUND = "bitmaps/circle";
    public static final String MEDIA_FULLSCREEN_SHRINK_IMAGE = "bitmaps/ic_media_fullscreen_shrink";
    public static final String MEDIA_FULLSCREEN_STRETCH_IMAGE = "bitmaps/ic_media_fullscreen_stretch";
    public static final String MEDIA_PAUSE_IMAGE = "bitmaps/ic_media_pause";
    public static final String MEDIA_PLAY_IMAGE = "bitmaps/ic_media_play";
    public static final String MEDIA_PLAY_OVERLAY_IMAGE = "bitmaps/ic_media_play_overlay";

}
