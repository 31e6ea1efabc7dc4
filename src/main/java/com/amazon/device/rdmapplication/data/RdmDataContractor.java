package com.amazon.device.rdmapplication.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * This class handles all the data operations.
 * This is a singleton class. Do not initialize directly.
 */
public final class RdmDataContractor {

	private static final String TAG = RdmDataContractor.class.getSimpleName();
	private static final boolean DEBUG = true;
	private static final String CHECK_MPI_DATA_OBJECTS = "checkMpiDataObjects";
	/**
	 * This static lock guards every public read and write. The constructor's loadCache runs
	 * without it, inside the synchronized getInstance.
	 */
	private static final ReentrantLock sLock = new ReentrantLock();

	private SharedPreferences mRdmMpiPreferences;
	private SharedPreferences mRdmDevicesPreferences;
	private HashMap<String, RdmObject> mRdmMpiCache;
	private HashMap<String, RdmObject> mRdmDeviceCache;
    private static RdmDataContractor mRdmDataContractor = null;

    private Context mContext = null;

    /**
     * <p>
     * Constructor is private;
     * instance should be created using {@link #getInstance(Context)}
     * </p>
     * <p>
     * Loads all the objects from shared preferences into cache.
     * </p>
     * @param context the context used to load shared preferences
     */
	private RdmDataContractor(Context context) {
	    mContext = context;
	    mRdmMpiPreferences = context.getSharedPreferences("com.amazon.device.rdmapplication.mpi_objects", Context.MODE_PRIVATE);
	    mRdmDevicesPreferences = context.getSharedPreferences("com.amazon.device.rdmapplication.device_objects", Context.MODE_PRIVATE);
		mRdmMpiCache = new HashMap<String, RdmObject>();
		mRdmDeviceCache = new HashMap<String, RdmObject>();
		// When this flag is false, the mpi cache starts empty, so getObjects("mpi_objects")
		// returns nothing until insert or update adds entries.
		boolean mustCheckMpiObjects = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                CHECK_MPI_DATA_OBJECTS, true);
		if (mustCheckMpiObjects) {
		    // The type keys "mpi_objects" and "dfu_objects" are the only ones getCache and
		    // getSharedPreference accept. They differ from the preference file names above.
		    loadCache("mpi_objects");
		}
		loadCache("dfu_objects");
	}
	
	/** Return an instance for the data contractor
	 *  @param context the context used to create the instance
	 *  @return RdmDataContractor object
	 */
	public synchronized static RdmDataContractor getInstance(Context context) {
	    // Only the first caller's context is used; contexts passed on later calls are ignored.
	    if (mRdmDataContractor == null) {
	        mRdmDataContractor = new RdmDataContractor(context);
	    }
	    return mRdmDataContractor;
	}	

	/**
	 * This method loads cache to the in-memory for the given shared pref key.
	 */
    @SuppressWarnings("unchecked")
    private void loadCache(String sharedPreKey) {
        SharedPreferences pref = getSharedPreference(sharedPreKey);
        if (pref == null) {
            Log.e(TAG, "shared pref is null for key: " + sharedPreKey);
            return;
        }
        Map<String, ?> existingObjects = pref.getAll();
        if (existingObjects == null) {
            Log.d(TAG, "invalid cache encountered from shared pref, not loading cache");
            return;
        }
        HashMap<String, RdmObject> cache = getCache(sharedPreKey);
        if (cache == null) {
            Log.e(TAG, "cache is null for key: " + sharedPreKey);
            return;
        }
        Iterator<Map.Entry<String, ?>> itr = (Iterator<Map.Entry<String, ?>>) (Iterator<?>) existingObjects.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, ?> entry = itr.next();
            String key = entry.getKey();
            // Values are expected to be Strings, as written by putString in insert and update; any
            // other stored type throws ClassCastException here.
            String value = (String) entry.getValue();
            if (key != null) {
                // The factory returns null when mandatory fields are missing, and such an entry
                // is left out of the cache.
                RdmObject obj = RdmObjectFactory.getInstance(value);
                if(DEBUG)Log.d(TAG, "loading cache: " + key + ",,," + obj);
                if (obj != null) {
                    cache.put(key, obj);
                }
            } else {
                Log.e(TAG, "null key encountered, this should never happen");
            }
        }
        if(DEBUG)Log.d(TAG, "loaded cache with keys: " + Arrays.toString(cache.keySet().toArray()));
    }

    /**
     * This method inserts data into shared preferences as well as cache.
     * @param object the object to be inserted into shared preferences and cache
     */
	public void insert(RdmObject object) {
	    
	    sLock.lock();
	    try {
        
	    // Unlike update and delete, insert does no version check and always overwrites the entry
	    // with the same name.
	    HashMap<String, RdmObject> cache = getCache(object.getSharedPref());
	    if (cache != null) {
	        cache.put(object.getNameObject().getNameString(), object);
	    }
	    
	    SharedPreferences pref = getSharedPreference(object.getSharedPref());
	    if (pref != null) {
	        // commit() writes synchronously, so storage matches the cache before the lock is
	        // released.
	        pref.edit().putString(object.getNameObject().getNameString(), object.toJsonString()).commit();
	    }
	    } finally {
	        sLock.unlock();
	    }
	}

	/**
	 * This method gets all the objects from the cache and returns the list.
	 * @param type the source type
	 * @return list of RdmObjects
	 */
	public List<RdmObject> getObjects(String type) {

	    sLock.lock();
	    try {

	        // The returned list is a new copy, but the objects in it are the cached instances.
	        List<RdmObject> rdmObjects = new ArrayList<RdmObject>();
	        // The type must be "mpi_objects" or "dfu_objects" (any case).
	        HashMap<String, RdmObject> cache = getCache(type);
	        Collection<RdmObject> existingObjects = cache.values();
	        if(existingObjects != null) {
	            Iterator<RdmObject> itr = existingObjects.iterator();
	            while(itr.hasNext()) {
	                RdmObject object = itr.next();
	                rdmObjects.add(object);
	            }
	        }
	        return rdmObjects;
	        
	    } finally {
	        sLock.unlock();
	    }
	}
	
    /**
     * Finds the object by validating all the fields present in selection criteria.
     * @param type the source type
     * @param selection the selection criteria to match with the object
     * @return {@link RdmObject} matched with selection criteria otherwise null
     */
    public RdmObject getObject(String type, JSONObject selection) {

        sLock.lock();
        try {

	        HashMap<String, RdmObject> cache = getCache(type);
	        Collection<RdmObject> existingObjects = cache.values();
	        if(existingObjects != null) {
	            Iterator<RdmObject> itr = existingObjects.iterator();
	            while(itr.hasNext()) {
	                RdmObject object = itr.next();
	                // The first match in HashMap order is returned, and that order is unspecified
	                // when several objects match. An empty selection matches any object.
	                if(object.validate(selection)) {
	                    return object;
	                }
	            }
	        }

        } finally {
            sLock.unlock();
        }
            
        return null;
    }

    /**
     * This method performs deletion of object from cache/shared pref.
     * @param object the object to be deleted
     * @return boolean flag indicating the deletion verdict
     */
    public boolean delete(RdmObject object) {

        sLock.lock();
        try {

	        boolean verdict = false;
	        HashMap<String, RdmObject> cache = getCache(object.getSharedPref());
	        if (cache != null) {
	            RdmObject obj = cache.get(object.getNameObject().getNameString());
	            // Deletion is refused when the cached copy has a different version; cache and
	            // storage stay untouched and false is returned. With no cached entry, the storage
	            // entry is still removed.
	            if (obj != null && obj.getVersion() != object.getVersion()) {
	                return verdict;
	            }
	            cache.remove(object.getNameObject().getNameString());
	        }
	        
	        SharedPreferences pref = getSharedPreference(object.getSharedPref());
	        if (pref == null) {
	            return verdict;
	        }
	        // The verdict reflects only the storage commit, not the cache removal.
	        verdict = pref.edit().remove(object.getNameObject().getNameString()).commit();
        if(DEBUG)Log.d(TAG, "removed object: " + object + " with verdict: " + verdict);
	        return verdict;
        } finally {
            sLock.unlock();
        }
    }
	
    /**
     * This method returns a reference to the required cache.
     * @param type the cache type to be returned
     * @return the reference to the cache
     */
	private HashMap<String, RdmObject> getCache(String type) {
	    HashMap<String, RdmObject> cache = null;
	    // The match ignores case. Any other type logs an error and returns null.
	    if ("mpi_objects".equalsIgnoreCase(type)) {
	        cache = mRdmMpiCache;
	    } else if ("dfu_objects".equalsIgnoreCase(type)) {
	        cache = mRdmDeviceCache;
	    } else {
	        Log.e(TAG, "called type is not supported: " + type);
	    }
	    return cache;
	}

    /**
     * This method updates the given model object in cache/shared pref.
     * @param object the object to be updated
     */
	public void update(RdmObject object) {

	    sLock.lock();
	    try {

	    // With no cached entry, update behaves like insert.
	    HashMap<String, RdmObject> cache = getCache(object.getSharedPref());
	    if (cache != null) {
	        RdmObject obj = cache.get(object.getNameObject().getNameString());
	        // Only a same-version object replaces the cached one. For example, cached version 3
	        // with an incoming version 4 is dropped here; insert is the path that writes a new
	        // version.
	        if (obj != null && obj.getVersion() != object.getVersion()) {
	            Log.d(TAG, "performing update on a stale object");
	            return;
	        }
	        cache.put(object.getNameObject().getNameString(), object);
	    }

	    SharedPreferences pref = getSharedPreference(object.getSharedPref());
	    if (pref != null) {
	        pref.edit().putString(object.getNameObject().getNameString(), object.toJsonString()).commit();
	    }
	    
	    } finally {
	        sLock.unlock();
	    }
	}
	
    /**
     * This method returns instance of shared preference for the given key.
     * @param sharedPreKey the name of the shared preference to be returned
     * @return the reference to the shared preference
     */
	private SharedPreferences getSharedPreference(String sharedPreKey) {
	    SharedPreferences pref = null;
	    if ("mpi_objects".equalsIgnoreCase(sharedPreKey)) {
	        pref = mRdmMpiPreferences;
	    } else if ("dfu_objects".equalsIgnoreCase(sharedPreKey)) {
	        pref = mRdmDevicesPreferences;
	    } else {
	        Log.e(TAG, "invalid shared pref key encountered");
	    }
	    return pref;
	}

}
