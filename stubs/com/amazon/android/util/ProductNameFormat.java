/*
 * Stand-in for the vendor platform's product-name formatter (no registry serves it). On a
 * device it picks the product's name in the given length; here every length is the string
 * resource itself.
 */
package com.amazon.android.util;

import android.content.res.Resources;

public final class ProductNameFormat {
    public enum Type {
        SHORT,
        MEDIUM,
        FULL
    }

    private ProductNameFormat() {
    }

    public static String format(Resources resources, int resId, Type type) {
        return resources.getString(resId);
    }
}
