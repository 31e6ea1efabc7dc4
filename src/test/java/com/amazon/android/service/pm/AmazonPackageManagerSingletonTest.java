/*
 * Checks the singleton's per-package asset map, which is added as package to (key to value). A
 * value is found only under its own package and key. Looking up a missing key or a null package
 * gives null. Adding a null map and removing a null package must not throw. Removing one package
 * drops only that package's entries.
 */
package com.amazon.android.service.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.HashMap;

public class AmazonPackageManagerSingletonTest {

    @Test
    public void assetInfoIsFoundByPackageAndKeyUntilThePackageIsRemoved() {
        AmazonPackageManagerSingleton pm = AmazonPackageManagerSingleton.getInstance();
        HashMap<String, HashMap<String, String>> info = new HashMap<>();
        info.put("com.example.a", new HashMap<>());
        info.get("com.example.a").put(AmazonPackageManagerSingleton.LARGE_ICON_SCENE, "a_large.png");
        info.put("com.example.b", new HashMap<>());
        info.get("com.example.b").put(AmazonPackageManagerSingleton.SMALL_ICON_VBL, "b_small.png");
        pm.addPackageResourceAssetsInfo(info);
        // The lookups afterwards still find the entries added above, so a null map must neither
        // throw nor clear them.
        pm.addPackageResourceAssetsInfo(null);

        assertEquals("a_large.png", pm.getPackageResourceAssetsInfoByKey("com.example.a",
                AmazonPackageManagerSingleton.LARGE_ICON_SCENE));
        assertNull(pm.getPackageResourceAssetsInfoByKey("com.example.a", AmazonPackageManagerSingleton.SMALL_ICON_VBL));
        assertNull(pm.getPackageResourceAssetsInfoByKey(null, AmazonPackageManagerSingleton.LARGE_ICON_SCENE));

        // Package b is checked afterwards to show that the removal touched only package a.
        pm.removePackageResourceAssetsInfo("com.example.a");
        pm.removePackageResourceAssetsInfo(null);
        assertNull(pm.getPackageResourceAssetsInfoByKey("com.example.a", AmazonPackageManagerSingleton.LARGE_ICON_SCENE));
        assertEquals("b_small.png", pm.getPackageResourceAssetsInfoByKey("com.example.b",
                AmazonPackageManagerSingleton.SMALL_ICON_VBL));
    }
}
