/*
 * Checks PetSdk, the application class behind AppActivity, in three ways: initSdk on a device with
 * nothing installed, the pay type chosen from the SIM, and pay's check of its input. The tests
 * reach PetSdk through a launched AppActivity's getApplication or through the Robolectric
 * application, and they read results from shadows where a call returns nothing.
 */
package com.selrora.petk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.nearme.game.sdk.KeepRobolectricInstrumentation;
import com.nearme.plugin.framework.PluginInstaller;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PetSdkTest {
    // The SDK hooks ActivityThread's instrumentation before its installer check.
    @Rule
    public final KeepRobolectricInstrumentation keepInstrumentation = new KeepRobolectricInstrumentation();

    @Test
    public void initSdkOnAFreshDeviceFailsInThePluginInstallerBeforeBinding() {
        PetSdk sdk = (PetSdk) Robolectric.buildActivity(AppActivity.class).setup().get().getApplication();

        RuntimeException e = assertThrows(RuntimeException.class, sdk::initSdk);

        assertEquals(RuntimeException.class, e.getClass());
        // The top stack frame belongs to PluginInstaller, so the throw starts there, and no
        // service connection is bound before it.
        assertEquals(PluginInstaller.class.getName(), e.getStackTrace()[0].getClassName());
        assertTrue(shadowOf(sdk).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void payTypeFollowsTheSimOperator() {
        Application app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted so the TelephonyManager shadow answers the operator and
        // subscriber queries.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

        // Operator 46000 gives 1, 46001 gives 2 and 46003 gives 3; an unknown operator such as
        // 99999 also gives 1.
        phone.setSimOperator("46000");
        assertEquals(1, PetSdk.getProvidersName(app));
        phone.setSimOperator("46001");
        assertEquals(2, PetSdk.getProvidersName(app));
        phone.setSimOperator("46003");
        assertEquals(3, PetSdk.getProvidersName(app));
        phone.setSimOperator("99999");
        assertEquals(1, PetSdk.getProvidersName(app));

        // No operator: the subscriber id's prefix decides; a failing lookup gives 1.
        phone.setSimOperator("");
        phone.setSubscriberId("460030123456789");
        assertEquals(3, PetSdk.getProvidersName(app));
        // With the permission withdrawn, the same subscriber id no longer yields 3.
        phone.setReadPhoneStatePermission(false);
        assertEquals(1, PetSdk.getProvidersName(app));
    }

    @Test
    public void payWithFewerThanFiveFieldsThrowsBeforeAnyUiWork() {
        PetSdk sdk = (PetSdk) Robolectric.buildActivity(AppActivity.class).setup().get().getApplication();

        // A single field "1" leaves pay's split array short, so reading a missing field throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> sdk.pay("1"));

        // An idle main looper and no toast show that pay threw before posting anything to the UI
        // thread.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertNull(ShadowToast.getLatestToast());
    }
}
