/*
 * Checks that stringToMD5 gives 32 lowercase hex digits and that getMetaData returns an
 * application meta-data value, or "" when the key is absent.
 */
package com.dalbevex.redeem.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5IsThe32DigitLowercaseHexOfTheDigestKeepingLeadingZeros() {
        // The digest of empty input is a standard known value.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.stringToMD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.stringToMD5("abc"));
        // The expected value begins with zeros, so a hex conversion that drops leading zeros would
        // give fewer than 32 characters and fail.
        assertEquals("0003ec0d0c76934ba8a8b39809c825b3", Utils.stringToMD5("v787"));
    }

    @Test
    public void metaDataGivesTheEntrysValueOrEmptyWhenAbsent() {
        Context context = RuntimeEnvironment.getApplication();
        // No meta-data Bundle has been set yet, and the lookup yields "" rather than null.
        assertEquals("", Utils.getMetaData(context, "app.key"));

        Bundle metaData = new Bundle();
        metaData.putString("app.key", "k-123");
        // Robolectric's mutable package info lets the test put a Bundle into the app's
        // ApplicationInfo, where manifest meta-data entries would appear.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("k-123", Utils.getMetaData(context, "app.key"));
        // A key missing from a Bundle that exists also gives "".
        assertEquals("", Utils.getMetaData(context, "other.key"));
    }
}
