/*
 * Mediation type keys and the fully qualified mediator class names that RFMBaseMediator's static
 * table maps them to, plus the MRAID script asset name. Lookup goes through Class.forName, so a
 * class name that no longer matches a class makes getMediator fall back to RFMApiMediator.
 */
package com.syrodex.sdk.ui.mediator;

import com.syrodex.sdk.RFMPvtConstants;

public class RFMMediatorConstants extends RFMPvtConstants {

	 public static final String RFM_MRAID_JAVASCRIPT_PATH = "rfm_mraid.js";
	
	 public static final String RFM_MEDIATION_TYPE_RFM = "rfm";
	 /**
	  * Map keys are case-sensitive, so only "MRAID" in upper case selects the MRAID mediator.
	  */
	 public static final String RFM_MEDIATION_TYPE_MRAID = "MRAID";
	 public static final String RFM_MEDIATION_TYPE_HTML = "html";
	 public static final String RFM_MEDIATION_TYPE_CACHE = "cache";
	 public static final String RFM_MEDIATION_TYPE_VAST2 = "vast2";

	 public static final String RFM_MEDIATION_CNAME_RFM = "com.syrodex.sdk.ui.mediator.RFMApiMediator";
	 public static final String RFM_MEDIATION_CNAME_HTML = "com.syrodex.sdk.ui.mediator.HTMLAdMediator";
	 public static final String RFM_MEDIATION_CNAME_MRAID = "com.syrodex.sdk.ui.mediator.MRDApiMediator";
	 public static final String RFM_MEDIATION_CNAME_CACHED = "com.syrodex.sdk.ui.mediator.CachedViewMediator";
	 public static final String RFM_MEDIATION_CNAME_VAST = "com.syrodex.sdk.ui.mediator.VASTApiMediator";
	
	
}
