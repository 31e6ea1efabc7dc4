/*
 * A single eagerly created instance holds a map from package name to that package's own map of
 * string keys to string values. Callers merge whole per-package maps in, drop a package by name,
 * or read one value for a package and key. The four public constants are key names for icon
 * entries.
 */
package com.amazon.android.service.pm;

import java.util.HashMap;

public class AmazonPackageManagerSingleton {
    public static final String LARGE_ICON_SCENE = "large_icon_scene";
    public static final String LARGE_ICON_VBL = "large_icon_vbl";
    public static final String SMALL_ICON_SCENE = "small_icon_scene";
    public static final String SMALL_ICON_VBL = "small_icon_vbl";

    /**
     * Built when the class loads, so getInstance never has to create or null-check it.
     */
    private static final AmazonPackageManagerSingleton INSTANCE = new AmazonPackageManagerSingleton();
    private HashMap<String, HashMap<String, String>> mPackageResourceAssetsInfo;

    private AmazonPackageManagerSingleton() {
        mPackageResourceAssetsInfo = new HashMap<>();
    }

    public static AmazonPackageManagerSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Hands back the field itself, so a caller's changes to it show up in every later lookup.
     */
    public HashMap<String, HashMap<String, String>> getPackageResourceAssetsInfo() {
        return mPackageResourceAssetsInfo;
    }

    /**
     * A null argument is ignored. putAll replaces the whole inner map of a package already
     * present: adding {pkgA:{x:1}} and then {pkgA:{y:2}} leaves only y.
     */
    public void addPackageResourceAssetsInfo(HashMap<String, HashMap<String, String>> singlePkgInfo) {
        if (singlePkgInfo != null)
            mPackageResourceAssetsInfo.putAll(singlePkgInfo);
    }

    public void removePackageResourceAssetsInfo(String pkg) {
        if (pkg != null && mPackageResourceAssetsInfo.containsKey(pkg))
            mPackageResourceAssetsInfo.remove(pkg);
    }

    /**
     * Yields null when either argument is null, the package has no entry, or its map lacks the
     * key.
     */
    public String getPackageResourceAssetsInfoByKey(String pkg, String key) {
        String value = null;
        if (pkg != null && key != null) {
            HashMap<String, String> singlePkgInfo = mPackageResourceAssetsInfo.get(pkg);
            if (singlePkgInfo != null)
                value = singlePkgInfo.get(key);
        }
        return value;
    }
}
