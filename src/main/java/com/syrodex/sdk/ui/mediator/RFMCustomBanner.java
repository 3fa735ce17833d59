package com.syrodex.sdk.ui.mediator;

import android.content.Context;

import java.util.Map;

/**
 * RFMCustomBanner is an interface which is used to initialise & request ad with custom mediator which has relevant data in <mediation> tag.
 *<br><br>Important points:<ul>
 *<li>RFMCustomBanner is used to load Ads in RFMBannerAdView.</li>
 *<li>User should implement RFMCustomBanner as an adapter class to add his own mediations and advertising channels.</li>
 *<li>Always define adapter class in your project.</li>
 *<li>Format of mediation tag for banners is 
 *<mediation type='subtype' name='classname' url='adloadurl'>mediation_dependent_XML_block</mediation></li></ul>*/
public interface RFMCustomBanner {

	/**
	 * Constant to identify width in Params
	 */
	public static final String PARAM_WIDTH = "width";
	/**
	 * Constant to identify height in Params
	 */
	public static final String PARAM_HEIGHT = "height";
	/**
	 * Constant to get mediation tag data from Params
	 */
	public static final String PARAM_EXT = "ext";

	/**
	 * Request Ad with custom parameters to the adapter class.
	 * <i><br>Required: RFMCustomMediator will expect user to implement request Ad method and is a mandatory method to fetch and load Ad from mediations.</i>
	 * The user has to override this method to request an Ad from a partner's API.
	 * 
	 * @param context
	 *            to check rfmadview instance
	 * @param params
	 *            to get data from mediation tag
	 * @param listener
	 *            to delegate callback messages
	 */
	void requestAd(Context context, Map<String, String> params,
			RFMCustomBannerListener listener);

	/**
	 * Reset mediator.<br>User will clean local variable.
	 * <i>Recommended: RFMCustomMediator will expect user to cleanup all the variables and objects and also mediator must deregister event listeners.</i>
	 * <i>User is expected to unregister listeners, release byte buffers and
	 * other objects used.</i>
	 * 
	 */
	void reset();

	/**
	 * User must implement display method in him mediator class so later it will add available Ad in RFMBannerAdView.
	 * <br><i>Required: RFMCustomMediator will expect user to implement display method and is a mandatory method to place loaded callback view in view container.</i>
	 * 
	 * @return variable of type boolean.
	 */
	
	boolean display();
}
