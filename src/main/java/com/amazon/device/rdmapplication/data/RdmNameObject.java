package com.amazon.device.rdmapplication.data;

import org.json.JSONObject;

/**
 * This interface defines the name object to be used for storing data.
 */
public interface RdmNameObject {

	/**
	 * This method returns the name string for the given object.
	 * @return String name string for the object.
	 */
	public String getNameString();
	
	/**
	 * This method returns the selection criteria for the object.
	 * @return JSONObject selection criteria for the object.
	 */
	public JSONObject getSelectionCriteria();
	
}
