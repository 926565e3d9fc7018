/*
 * Checks the share path from WechatSocial.sendMassage to WXEntryActivity, and how WXEntryActivity
 * reports each result as an onSendWXMessage message in the NativeCallBacks log. WXAPIFactory
 * returns a WXApiStandIn, which answers a registered app's request at once by starting
 * WXEntryActivity with ERR_OK in its intent, so the first test follows that intent. The second
 * test builds response and request intents by hand.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selrora.petk.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WechatSocialTest {

    @Before
    public void forgetEarlierRegistration() throws Exception {
        // the first getInstance() registers with the AppActivity of its own test
        Field instance = WechatSocial.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void sentMessageIsAnsweredThroughWXEntryActivity() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();

        WechatSocial.sendMassage("hello");
        // The answer is the next activity started, found through the game activity's shadow.
        Intent answer = shadowOf(game).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();

        // errCode 0 reports true, and the entry activity finishes after handling it.
        assertEquals(List.of("onSendWXMessage(true)"), reports());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void entryReportsEachResponseAndRequestsOfTheNewestIntent() {
        // errCode -2 reports false.
        ActivityController<WXEntryActivity> failed = Robolectric.buildActivity(WXEntryActivity.class,
                response(-2)).setup();
        assertEquals(List.of("onSendWXMessage(false)"), reports());
        assertTrue(failed.get().isFinishing());

        // newIntent delivers a second response to the same activity, which reports it too, so each
        // new intent is handled and not only the first.
        failed.newIntent(response(0));
        assertEquals(List.of("onSendWXMessage(false)", "onSendWXMessage(true)"), reports());

        // Clearing the log isolates the request case: an intent carrying EXTRA_REQ reports true.
        ShadowLog.clear();
        Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                        .putExtra(WXApiStandIn.EXTRA_REQ, true)).setup();
        assertEquals(List.of("onSendWXMessage(true)"), reports());
    }

    private static Intent response(int errCode) {
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra(WXApiStandIn.EXTRA_RESP_ERR_CODE, errCode);
    }

    private static List<String> reports() {
        return ShadowLog.getLogsForTag("NativeCallBacks").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
