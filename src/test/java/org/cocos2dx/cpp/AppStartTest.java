/*
 * Launches AppActivity and checks that its static getInstance and getContext both return the
 * launched activity, and that its application is PetSdk.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selrora.petk.PetSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchingTheGameMakesItTheRunningActivity() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity, AppActivity.getInstance());
        assertSame(activity, AppActivity.getContext());
        assertTrue(activity.getApplication() instanceof PetSdk);
    }
}
