/*
 * Exercises Redeem's code dialog and its result handling. The first test confirms a code in the
 * dialog, captures the HTTP POST through a one-shot local proxy, and answers 500. It then waits
 * for the onRedeemFinish message in the NativeCallBacks log and checks the matching toast. The
 * second test passes ResultRedeemMessage objects directly to toVerifierResult and reads the log
 * and the toasts. An AppActivity is set up before each Redeem is created.
 */
package com.selrora.petk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dalbevex.redeem.RedeemVerifier;
import com.dalbevex.redeem.sdk.bean.Item;
import com.dalbevex.redeem.sdk.bean.ResultRedeemMessage;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    @Test
    public void aConfirmedCodeIsPostedAndAnHttpErrorReachesTheGameAsFailure() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Redeem redeem = new Redeem();
        redeem.init();
        redeem.showRedeemDialog();
        // idle() runs the work posted by showRedeemDialog, so the dialog is already showing when
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The properties are cloned so the proxy settings can be restored in finally, even if an
        // assertion fails.
        Properties saved = (Properties) System.getProperties().clone();
        // Port 0 takes a free loopback port with a backlog of 1; pointing http.proxyHost and
        // http.proxyPort at it routes the plain-HTTP request here, whatever host it names.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(listener.getLocalPort()));
            // The 10-second timeout makes accept fail rather than hang if no request arrives.
            listener.setSoTimeout(10000);
            ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("CODE42");
            // Clicking the positive button submits the code typed into the dialog's custom view.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            String requestLine;
            char[] body;
            try (Socket client = listener.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                // Reads the request line, then the headers up to the blank line, keeping only
                // Content-Length.
                requestLine = in.readLine();
                int length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // substring(15) skips the 15 characters of "content-length:".
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                body = new char[length];
                // read can return fewer characters than requested, so the loop adds each count
                // until all length characters are in.
                for (int n = 0; n < length; n += in.read(body, n, length - n)) {
                }
                // A 500 with an empty body and Connection: close makes the request end as a
                // failure.
                client.getOutputStream().write(
                        "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
            }
            assertTrue(requestLine.startsWith("POST "));
            // The form body must have exactly four fields; each value is taken after its first '='
            // and URL-decoded.
            String[] values = new String(body).split("&");
            assertEquals(4, values.length);
            List<String> decoded = new ArrayList<>();
            for (String pair : values) {
                decoded.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
            assertTrue(decoded.contains("CODE42"));
            // One of the fields must be exactly 32 lowercase hex characters.
            assertTrue(decoded.stream().anyMatch(v -> v.matches("[0-9a-f]{32}")));
        } finally {
            // Restored before waiting, so the proxy settings do not carry over into later tests.
            System.setProperties(saved);
        }

        // The callback arrives later than the click, so awaitFinish polls the log.
        String finish = awaitFinish();
        assertTrue(finish.startsWith("onRedeemFinish(false, "));
        // The reason is the text between "onRedeemFinish(false, " and the closing parenthesis, and
        // the toast shows the same text with a long duration.
        String reason = finish.substring("onRedeemFinish(false, ".length(), finish.length() - 1);
        assertEquals(reason, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // After a finished request the dialog can be shown again, and the static
        // RedeemVerifier.dismisRedeemDialog closes it.
        redeem.showRedeemDialog();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RedeemVerifier.dismisRedeemDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlyStateCode1000SendsTheItemsAndAnyOtherCodeSendsTheReasonAsALongToast() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Redeem redeem = new Redeem();
        // Three results, a 1000 with two items, a 1000 with one item and a 1001, each log exactly
        // one onRedeemFinish message.
        redeem.toVerifierResult(result(1000, item("gold", 12345678901L), item("gem", 3)));
        redeem.toVerifierResult(result(1000, item("gold", 5)));
        redeem.toVerifierResult(result(1001, item("gold", 5)));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NativeCallBacks");
        assertEquals(3, logs.size());
        String two = logs.get(0).msg.substring("onRedeemFinish(true, ".length(), logs.get(0).msg.length() - 1);
        // x is the character that follows "gold", taken as the separator between name and value.
        String x = two.substring(4, 5);
        assertTrue(two.startsWith("gold" + x + "12345678901") && two.endsWith("gem" + x + "3"));
        // The length is 19 + 3: one separator inside each of the two items and one between them,
        // with 12345678901, beyond int range, written out in full.
        assertEquals("gold12345678901gem3".length() + 3, two.length());
        assertEquals("onRedeemFinish(true, gold" + x + "5)", logs.get(1).msg);
        // A code other than 1000 logs false with stateReason in place of the items, and only that
        // result shows a toast.
        assertEquals("onRedeemFinish(false, no such code)", logs.get(2).msg);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("no such code", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    private static Item item(String name, long value) {
        Item item = new Item();
        item.name = name;
        item.value = value;
        return item;
    }

    /**
     * Every result carries the same reason and code; only stateCode and the items vary.
     */
    private static ResultRedeemMessage result(int stateCode, Item... items) {
        ResultRedeemMessage result = new ResultRedeemMessage();
        result.stateCode = stateCode;
        result.stateReason = "no such code";
        result.redeemCode = "CODE42";
        result.items.addAll(Arrays.asList(items));
        return result;
    }

    /**
     * Polls for up to 10 seconds, idling the main looper on each pass so posted callbacks run, and
     * returns the first onRedeemFinish message.
     */
    private static String awaitFinish() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeCallBacks")) {
                if (item.msg.startsWith("onRedeemFinish(")) {
                    return item.msg;
                }
            }
            Thread.sleep(10);
        }
        // Reaching the deadline fails the test instead of returning null.
        throw new AssertionError("onRedeemFinish was not called");
    }
}
