package com.syrodex.sdk;

/**
 * Constants shared by apps and the SDK. version is private and not final; read it through
 * getRFMSDKVersion(), which is also what RFMAdView.getSDKVersion() returns.
 */
public class RFMConstants {

    /* RFM SDK Version */
    private static String version = "MBS_AND_SDK_4.2.0";

    /**
     * The literal strings are what get passed on. Renaming a constant is harmless, but changing
     * its value changes every reader.
     */
    public static final String RFM_TARGETING_INFO_KEY_AGE = "NBA_AGE";

    public static final String RFM_TARGETING_INFO_KEY_GENDER = "NBA_GENDER";

    public static final String RFM_TARGETING_INFO_KEY_ZIP = "NBA_ZIP";

    public static final String RFM_TARGETING_INFO_KEY_DMA = "NBA_DMA";

    public static final String RFM_TARGETING_INFO_KEY_INCOME = "NBA_INCOME";

    public static final String RFM_GENDER_MALE = "M";

    public static final String RFM_GENDER_FEMALE = "F";

    public static final String RFM_LOCATION_AUTO = "auto";

    public static final String RFM_LOCATION_IP = "ip";

    public static final String RFM_LOCATION_GPS = "gps";

    public static final String RFM_VIDEO_NONE = "none"; /* video ad is not required in the response. */

    public static final String RFM_VIDEO_SOLO = "solo"; /* video ad is a solo ad rather in-stream */

    public static final String RFM_VIDEO_PREROLL = "preroll"; /* video ad be inserted in the beginning at the content */

    public static final String RFM_VIDEO_MIDROLL = "midroll"; /* video ad be inserted somewhere during running the content */

    public static final String RFM_VIDEO_POSTROLL = "postroll"; /* video ad be inserted when the content is done */

    public static final String RFM_AD_MODE_TEST = "test"; /* returns test ad response */

    // response properties
    /* Keys */
    public static final String RFM_MEDIATION_AD_UNIT_WIDTH = "adWidth";
    /**
     * Keys for reading response properties; they must match the key names in the received data.
     */
    public static final String RFM_MEDIATION_AD_UNIT_HEIGHT = "adHeight";

  // Code could be HTML code, image URL code, etc
    public static final String RFM_MEDIATION_AD_CONTENT_CODE = "rspData";
    public static final String RFM_AD_CONTENT_CODE_TYPE_KEY = "type"; //tells type of the code from mediation
    public static final String RFM_AD_CONTENT_TYPE_KEY = "contentType"; //tells type of the content from Adserver
    public static final String RFM_AD_CONTENT_CREATIVE_TYPE_KEY = "rspApiType"; //tells type of the creative from Adserver
    public static final String RFM_DATA_FORMAT = "dataFormat";
    public static final String RFM_AD_CONTENT_CLICKTHROUGH_URL = "rspClickThroughURL";
    /* Values */
    public static final String RFM_AD_CONTENT_CODE_TYPE_HTML = "html";  //tells the code is HTML code
    public static final String RFM_AD_CONTENT_CODE_TYPE_LINK = "link";  //tells the code is URL
    public static final String RFM_AD_CONTENT_CODE_TYPE_JS = "js";
    public static final String RFM_AD_CONTENT_CODE_TYPE_JSON = "json";
    public static final String RFM_AD_CONTENT_CODE_TYPE_XML = "xml";
    public static final String RFM_AD_CONTENT_CODE_TYPE_IMAGE = "image";
    public static final String RFM_AD_TYPE_SJS = "sjs";
    public static final String RFM_AD_TYPE_FULL = "full";

    /**
     * User-facing messages shown as they stand. They are final, unlike the two skip messages
     * below.
     */
    public static final String STOREPICTURE_MESSAGE = "Image will be stored to Gallery(Camera)";

    public static final String STOREPICTURE_MISSING_PERMISSION = "Tap OK to go to Setting/Apps and grant permission for saving the ad's image in device memory";

    public static final String STOREPICTURE_FAILURE = "Could not store image to Gallery";

    public static final String EXPANDURL_FAILURE = "Could not expand from URL";

    public static final String STOREPICTURE_DENIED = "User denied storing image to Gallery";

    public static final String STOREPICTURE_NOT_SUPPORTED = "Storing image is not supported on this device";
    
    public static final String DEVICE_OFFLINE = "Your device may be offline";

    public static final String SMS_NOT_SUPPORTED = "Device does not support Sms";

    public static final String PHONE_NOT_SUPPORTED = "Device does not support Telephony";

    public static final String CALENDAR_NOT_SUPPORTED = "Device does not support Calendar events";

    public static final String CALENDAR_NOT_UPDATED = "Device could not update Calendar events";

    public static final String RESIZE_AD_TOOSMALL = "Could not Resize, dimensions too small";

    public static final String RESIZE_AD_TOOBIG = "Could not Resize, dimensions too big";

    public static final String RESIZE_AD_INVALID = "Could not Resize";

    public static final String STOREPICTURE_TITLE = "Store Image";

    public static final String AD_PRELOAD_FAILED = "Could not preload Ad";
    public static final String RFM_DEVTYPE_DEVICE_ID = "DeviceId";

    public static final String RFM_MISSING_STORAGE_PERMISSION = "MISSING STORAGE PERMISSION";

    // Interstitial skip ad message
    public static String SKIP_OFFSET_MESSAGE = "You can skip this ad in ";
    public static String SKIP_AD_MESSAGE = "Skip Ad";

    /**
     * Shared limits. HTTPREQUEST_TIMEOUT is an int, while the two timeouts below are longs.
     */
    public static final int HTTPREQUEST_TIMEOUT = 3000;

    public static final int MAX_ADREQUESTS = 10;

    public static final long MEDIATION_TIMEOUT = 10000;

    public static final long ADHANDLING_TIMEOUT = 30000;

    public static String getRFMSDKVersion() {
        return version;
    }
}
