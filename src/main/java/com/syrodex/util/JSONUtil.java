/*
 * Converts org.json trees into plain Java collections by recursion: nested JSONObjects become Maps
 * and nested JSONArrays become Lists. Other values, such as strings, numbers, booleans and
 * JSONObject.NULL, are kept as get returned them.
 */
package com.syrodex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	
	public static Map<String, Object> toMap(JSONObject jObject) throws JSONException {
	    // A HashMap, so the JSON key order is not kept.
	    Map<String, Object> map = new HashMap<String, Object>();
	    Iterator<?> keys = jObject.keys();
	    while( keys.hasNext() ) {
	        String key = (String)keys.next();
	        Object value = jObject.get(key);
	        if (value instanceof JSONArray) {
	            value = toList((JSONArray) value);
	        }

	        else if (value instanceof JSONObject) {
	            value = toMap((JSONObject) value);
	        }
	        map.put(key, value);
	    }
	    return map;
	}

	public static List<Object> toList(JSONArray jArray) {
	    List<Object> list = new ArrayList<Object>();
	    for(int i=0; i < jArray.length();i++) {
	    	try{
		    	Object value = jArray.get(i);
		        if (value instanceof JSONArray) {
		            value = toList((JSONArray) value);
		        }
		        else if (value instanceof JSONObject) {
		            value = toMap((JSONObject) value);
		        }
		        list.add(value);
	    	}catch(Exception ex){
	    		if(RFMLog.canLogVerbose()){
		    		ex.printStackTrace();
		    	}
	    	}
	    }
	    return list;
	}
}
