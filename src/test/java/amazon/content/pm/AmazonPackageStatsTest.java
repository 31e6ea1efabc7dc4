/*
 * Checks that an AmazonPackageStats read back through its CREATOR keeps its package name, user
 * handle and four sizes. It also checks that toString lists the set sizes in the order code, data,
 * secured, obb and has no cache entry.
 */
package amazon.content.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonPackageStatsTest {

    @Test
    public void parcelRoundTripKeepsSecuredSizeAndToStringNamesSetSizes() {
        AmazonPackageStats stats = new AmazonPackageStats("com.example.app", 10);
        stats.codeSize = 100;
        stats.dataSize = 200;
        stats.externalObbSize = 300;
        stats.securedSize = 400;

        Parcel parcel = Parcel.obtain();
        stats.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound to 0 first; otherwise
        // createFromParcel would read from past the written data.
        parcel.setDataPosition(0);
        AmazonPackageStats back = AmazonPackageStats.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("com.example.app", back.packageName);
        assertEquals(10, back.userHandle);
        assertEquals(100, back.codeSize);
        assertEquals(200, back.dataSize);
        assertEquals(300, back.externalObbSize);
        assertEquals(400, back.securedSize);

        String text = back.toString();
        // The sizes are set in the order code, data, obb, secured, yet the expected text puts
        // secured before obb.
        assertTrue(text, text.contains("com.example.app code=100 data=200 secured=400 obb=300}"));
        assertFalse(text, text.contains("cache="));
    }
}
