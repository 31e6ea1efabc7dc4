/*
 * Callback pair: a completion notice carrying JSON, and a request to move an RdmObject.
 */
package com.amazon.device.rdmapplication.callbacks;

import com.amazon.device.rdmapplication.data.RdmObject;

import org.json.JSONObject;

public interface LoadAssetCache {
	
	public void notifyComplete(JSONObject object);
	public void moveAsset(RdmObject object);

}
