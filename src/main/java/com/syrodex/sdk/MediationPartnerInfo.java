/*
 * createObject is the only way to fill an instance: it takes the adapter class from "name" and
 * copies every other non-null field into adParams as text. getAdParams hands out that same
 * HashMap, not a copy.
 */
package com.syrodex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The custom mediation partner of an "mp" ad, read from its creative JSON, the counterpart of the
 * mediation tag &lt;mediation type='subtype' name='classname' url='adloadurl'&gt;ext&lt;/mediation&gt;:
 * {"name": "com.app.MyBanner", "type": "subtype", "url": "adloadurl", "ext": {...}}.
 * "name" is the adapter class; every other field is an ad param, as text (an "ext" object as its
 * JSON string, RFMCustomBanner.PARAM_EXT).
 */
public class MediationPartnerInfo
{
	public static final String KEY_NAME = "name";

	private String adapterClassname;
	private Map<String, String> adParams;

	/**
	 * Throws JSONException when the JSON names no adapter class.
	 */
	public static MediationPartnerInfo createObject(JSONObject json) throws JSONException
	{
		MediationPartnerInfo info = new MediationPartnerInfo();
		info.adapterClassname = json.getString(KEY_NAME);
		info.adParams = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			// isNull is true for a JSON null as well as for an absent key, so null-valued fields
			// leave no entry rather than the text "null".
			if (!KEY_NAME.equals(key) && !json.isNull(key))
			{
				// toString turns each value into text: {"w":320,"ext":{"k":1}} gives w="320" and
				// ext="{"k":1}".
				info.adParams.put(key, json.get(key).toString());
			}
		}
		return info;
	}

	public String getAdapterClassname()
	{
		return adapterClassname;
	}

	public Map<String, String> getAdParams()
	{
		return adParams;
	}
}
