package com.amazon.device.rdmapplication.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for parsing JSON strings, arrays and objects
 */
public class JSONUtils {
    private static String TAG = "Rdm/JSONUtils";
    /**
     * API to fetch a JSONArray from a String that has the object :
     *
     * For e.g : {'objects' : [{'a' : 'b'}]
     *
     * @param plainString is the String representation of the JSONObject
     * that holds the field that holds JSONResponse
     * @param field is the name of the field that holds the JSONArray
     *
     * @return the JSONArray, or null if it can't be parsed
     */
    public static 		JSONArray getJSONArray(String plainString, String field) {
        JSONArray 		array = null;
        try {
            JSONObject 	obj = new JSONObject(plainString);
            // A missing field, a non-array value or unparseable text all end up as a logged null.
            array = obj.getJSONArray(field);
        } catch (JSONException exception) {
            Log.e(TAG, exception.getMessage());
        }
        return array;
    }

    /**
     * API to fetch the value of a single field from the JSONObject, here the value
     * is returned as a String. If needed rest of the getters and setters can be
     * included here.
     *
     * @param object is the JSONObject representing the top level object element of
     * the json stream
     * @param field is the name of the field to be searched for
     *
     * @return the value, or null if the field is missing
     */
    public static String getFieldValue(JSONObject object, String field) {
        String ret = null;
        try {
            // Non-string values such as numbers or booleans come back as text; a missing field is
            // logged and gives null.
            ret = object.getString(field);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * API to retrieve the int value of the given field
     *
     * @param object is the JSONObject representing the top level object element of
     * the json stream
     * @param field is the name of the field to be searched for
     *
     * @return 0 is returned if the value cant be converted into a number
     */
    public static 		int getFieldInt(JSONObject object, String field) {
        String 			str = getFieldValue(object, field);
        int 			value = 0;

        try {
            // str is null when the field is missing; parseInt(null) throws NumberFormatException
            // too, so that case also returns 0. "42" gives 42, while "4.2" or "abc" give 0, the
            // same as a stored 0.
            value = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            Log.e(TAG, "cannot convert string into a number, returning default for " + field);
        }

        return value;
    }

    /**
     * API to fetchthe JSONArray from a given String representation
     *
     * @param plainString is the string representation of a JSONArray
     *
     * @return JSONArray object that maps to the given string
     * representation
     */
    public static		JSONArray parseJSON(String plainString) {
        JSONArray 		array	=	null;

        try {
            array = new JSONArray(plainString);
        } catch(JSONException	exception) {
            Log.e(TAG, exception.getMessage());
        }
        return array;
    }

    /**
     * API to return a JSONObject from a given String representation
     *
     * @param plainString is the String representation of the JSONObject
     *
     * @return the JSONObject, or null if it can't be parsed
     */
    public static JSONObject getJSONObject(String plainString) {
        JSONObject object = null;
        try {

            object = new JSONObject(plainString);
        } catch (JSONException exception) {
            Log.e(TAG, exception.getMessage());
        }
        return object;
    }

    /**
     * API to return the JSONObject at the given index of a JSONArray
     *
     * @param array is the JSONArray to read from
     * @param index is the position of the object in the array
     *
     * @return the JSONObject, or null if it can't be fetched
     */
    public static		JSONObject getJSONObjectFromArray
    (JSONArray array, int index)  {
        JSONObject  object = null;
        // A null array is rejected here; an index the array lacks, or an element that isn't an
        // object, throws below and gives null.
        if (array != null && (index - 1) <= array.length()) {
            try {
                // Fetch the JSON object from the array at the given index
                object = array.getJSONObject(index);
            } catch (JSONException e) {
                Log.e(TAG, "unable to find json object in array, " + array + ", index : " + index );
            }
        } else {
            Log.w(TAG, "unable to fetch json object from array, array : " + array + ", index : " +
                    index );
        }

        return object;
    }

    /**
     * API to fetch an item from the given JSONArray, the item that is
     * fetched has to contain the field with the value that is equal to the
     * value that is passed as a String.
     *
     * @param array
     * @param key
     * @param searchValue
     *
     * @return JSONObject fetched from the JSONArray
     */
    public static	JSONObject getJSONObjectFromArrayString
    (JSONArray array, String key, String searchValue) {
        // The scan runs from the last element to the first, so when several elements match, the
        // one nearest the end wins. An empty array skips the loop and returns null.
        int			index 			= array.length();
        JSONObject 		jsonObject		= null;

        // Iterate through the JSONArray and fetch the JSONObject
        // that has the field 'key' that matches the given value,
        // we use optString because an element in the array
        // might not have the field
        //
        while (--index > -1) {
            jsonObject = getJSONObjectFromArray(array, index);

            String value = jsonObject.optString(key, "");
            // The match ignores case, and a missing field compares as "", so an empty searchValue
            // matches elements that lack the key.
            if (searchValue.equalsIgnoreCase(value)) {
                break;
            }

            // Cleared on every miss so that a scan with no match returns null rather than the last
            // element checked.
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * API to retrieve the json object that has the given field equal
     * to the given int value
     *
     * @param plainString is the string representation of the json array
     * @param jsonField is the json key to be searched for
     * @param value is the int value that has to be searched for
     *
     * @return null will be returned if an json object with an
     * int value is not found
     */
    public static		JSONObject getJSONObjectFromArrayInt
    (String	plainString, String jsonField, int value) {
        // Unparseable text gives null from parseJSON, and then null is returned without scanning.
        JSONArray 		deleteArray 	= parseJSON(plainString);
        if (deleteArray != null) {
            int			index			= deleteArray.length();

            while	   (--index		 > -1) {
                JSONObject	object 	= 	getJSONObjectFromArray(deleteArray, index);
                // A missing field reads as 0, so searching for value 0 also matches elements
                // without the field. Numeric strings are coerced, so "7" matches 7. As above, the
                // last match in the array wins.
                int			js		=	object.optInt(jsonField, 0);

                if (js == value) {
                    return object;
                }
            }
        }
        return null;
    }
}
