package com.amazon.device.rdmapplication.data;

import android.util.Log;

import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.device.RdmDfuObject;
import com.amazon.device.rdmapplication.mpi.RdmMpiObject;
import com.amazon.device.rdmapplication.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * This factory class can be used to create objects of Mpi or Device type (Data contracts).
 */
public class RdmObjectFactory {
	
    private final static String TAG = RdmObjectFactory.class.getName();
    /**
     * These raw lists hold JSON key names that must all be present for each kind.
     */
    private static List mandatoryMpiParams = null;
    private static List mandatoryDfuParams = null;
    
    // ensuring this is created only once
    static {
        mandatoryMpiParams = new ArrayList();
        mandatoryMpiParams.add("version");
        mandatoryMpiParams.add("packageName");
        mandatoryMpiParams.add("url");

        mandatoryDfuParams = new ArrayList();
        mandatoryDfuParams.add("version");
        mandatoryDfuParams.add("pid");
        mandatoryDfuParams.add("vid");
        mandatoryDfuParams.add("fileName");
    }

    /**
     * This factory method returns instance of RdmObject based on whats passed in the parameters.
     * @param jsonObject the object containing the required and optional fields to create the object from JSON
     * @return RdmObject instance of {@link com.amazon.device.rdmapplication.mpi.RdmMpiObject} 
     * or {@link com.amazon.device.rdmapplication.device.RdmDfuObject} object
     */
	public static RdmObject getInstance(JSONObject jsonObject) {
		
		if (jsonObject == null) {
			Log.e(TAG, "cannot create an instance for null object");
			return null;
		}
		
	    // Type 0 selects the DFU check; any other value goes straight to the MPI check.
	    int type = JSONUtils.getFieldInt(jsonObject, "type");
	    RdmObject object = null;
	    // If type is 0 but DFU keys are missing, the MPI check still runs, so type-0 JSON with MPI
	    // keys yields an RdmMpiObject.
	    if (isDFU(type) && checkMandatoryParams(jsonObject, mandatoryDfuParams)) {
	        object = new RdmDfuObject(jsonObject);
	    } else if (checkMandatoryParams(jsonObject, mandatoryMpiParams)){
	        object = new RdmMpiObject(jsonObject);
        } else {
            Log.v(TAG, "mandatory parameters check failed, make sure JSON has mandatory parameters without duplicates");
        }
		return object;
	}
	
	public static RdmObject getInstance(String message) {
	    JSONObject jsonObject = JSONUtils.getJSONObject(message);
	    return getInstance(jsonObject);
	}

    private static boolean isDFU(int type) {
        return type == RdmConstants.ObjectType.DFU_DEVICE_TYPE;
    }

    /**
     * This method checks whether the mandatory params are present or not.
     * 
     * @param jsonObject
     *            the JSON object to be validated for.
     * @param mandatoryParams
     *            list of mandatory parameter types
     * @return boolean flag indicating whether the JSON object is valid or not
     */
    private static boolean checkMandatoryParams(JSONObject jsonObject,
            List mandatoryParams) {
        Iterator<String> itr = jsonObject.keys();
        List<String> availableParams = new ArrayList<String>();
        while (itr.hasNext()) {
            String param = itr.next();
            if (mandatoryParams.contains(param)) {
                availableParams.add(param);
            }
        }
        // Extra keys are ignored. Since JSONObject keys are unique, equal sizes mean every
        // mandatory key is present, as long as the mandatory list itself has no duplicates.
        return availableParams.size() == mandatoryParams.size();
    }

}
